/*
 * Plain holder for one row of the vehicle table.
 */
package com.zenrevia.data;

public class Vehicle
{
	public String vin, uid, name;
}
