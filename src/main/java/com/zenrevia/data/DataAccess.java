/*
 * Keeps users, vehicles and results in three SQLite tables linked by text keys: vehicle.uid names
 * a user and result.vin names a vehicle. Each public method opens the database, runs one insert or
 * query, copies any rows into plain objects and closes it again. The schema declares no keys or
 * unique constraints, so nothing stops duplicate ids.
 */
package com.zenrevia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DataAccess extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "zenrevia.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade, which wipes all stored data.
	 */
	private static final int DATABASE_VERSION = 1;
	
	public DataAccess(Context ctx)
	{
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Runs only when the database file is first created; every name and id column is NOT NULL,
		// while password, description, statistics and history may be null.
		db.execSQL("CREATE TABLE user (uid TEXT NOT NULL, name TEXT NOT NULL, password TEXT)");
		db.execSQL("CREATE TABLE vehicle (vin TEXT NOT NULL, uid TEXT NOT NULL, name TEXT NOT NULL)");
		db.execSQL("CREATE TABLE result (vin TEXT NOT NULL, date TEXT NOT NULL, name TEXT NOT NULL, description TEXT, statistics TEXT, history TEXT)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Upgrades discard every row and rebuild the empty schema.
		db.execSQL("DROP TABLE IF EXISTS user");
		db.execSQL("DROP TABLE IF EXISTS vehicle");
		db.execSQL("DROP TABLE IF EXISTS result");
		onCreate(db);
	}
	
	public void add(User user)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("uid", user.uid);
		values.put("name", user.name);
		values.put("password", user.password);
		// insertOrThrow throws an SQLException on failure, such as a null in a NOT NULL column,
		// instead of returning -1.
		db.insertOrThrow("user", null, values);
		// The connection is closed after each call, and the next call opens it again.
		db.close();
	}
	
	public void add(Vehicle vehicle)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("vin", vehicle.vin);
		values.put("uid", vehicle.uid);
		values.put("name", vehicle.name);
		db.insertOrThrow("vehicle", null, values);
		db.close();
	}
	
	public void add(Result result)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("vin", result.vin);
		values.put("date", result.date);
		values.put("name", result.name);
		values.put("description", result.description);
		values.put("statistics", result.statistics);
		values.put("history", result.history);
		db.insertOrThrow("result", null, values);
		db.close();
	}
	
	public Boolean hasUsers()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		// Only the row count matters here, so a single column is fetched.
		Cursor cursor = db.query("user", new String[] {"uid"}, null, null, null, null, null);
		int n = cursor.getCount();
		cursor.close();
		db.close();
		return (n != 0);
	}
	
	public List<User> getUsers()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		// Cursor indexes 0 to 2 follow the projection order, and rows come back sorted by name.
		Cursor cursor = db.query("user", new String[] {"uid", "name", "password"}, null, null, null, null, "name");
		List<User> users = new ArrayList<User>();
		while (cursor.moveToNext())
		{
			User user = new User();
			user.uid = cursor.getString(0);
			user.name = cursor.getString(1);
			user.password = cursor.getString(2);
			users.add(user);
		}
		cursor.close();
		db.close();
		return users;
	}
	
	public List<Vehicle> getVehiclesByUser(User user)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		// The uid is bound through the ? placeholder, so only that user's vehicles match.
		Cursor cursor = db.query("vehicle", new String[] {"vin", "uid", "name"}, "uid=?", new String[] {user.uid}, null, null, "name");
		List<Vehicle> vehicles = new ArrayList<Vehicle>();
		while (cursor.moveToNext())
		{
			Vehicle vehicle = new Vehicle();
			vehicle.vin = cursor.getString(0);
			vehicle.uid = cursor.getString(1);
			vehicle.name = cursor.getString(2);
			vehicles.add(vehicle);
		}
		cursor.close();
		db.close();
		return vehicles;
	}
	
	public List<Result> getResultsByVehicle(Vehicle vehicle)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		// Sorting on the date text gives time order only for timestamps written with the same zone
		// offset.
		Cursor cursor = db.query("result", new String[] {"vin", "date", "name", "description", "statistics", "history"}, "vin=?", new String[] {vehicle.vin}, null, null, "date");
		List<Result> results = new ArrayList<Result>();
		while (cursor.moveToNext())
		{
			Result result = new Result();
			result.vin = cursor.getString(0);
			result.date = cursor.getString(1);
			result.name = cursor.getString(2);
			result.description = cursor.getString(3);
			result.statistics = cursor.getString(4);
			result.history = cursor.getString(5);
			results.add(result);
		}
		cursor.close();
		db.close();
		return results;
	}
}
