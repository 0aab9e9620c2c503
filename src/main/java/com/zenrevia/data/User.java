/*
 * Plain holder for one row of the user table.
 */
package com.zenrevia.data;

public class User
{
	public String uid, name, password;
}
