/*
 * Plain holder for one row of the result table.
 */
package com.zenrevia.data;

public class Result
{
	public String vin, date, name, description, statistics, history;
}
