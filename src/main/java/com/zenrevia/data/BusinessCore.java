/*
 * Adds app-level helpers on top of the SQLite layer it extends: timestamp strings, random ids,
 * seeding of sample rows, and a current user and vehicle that new results are filed under.
 * setCurrentUser must run before setCurrentResult, because setCurrentResult reads the vin of
 * currentVehicle, and both getters return null until it has run.
 */
package com.zenrevia.data;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class BusinessCore extends DataAccess
{
	public BusinessCore(Context ctx)
	{
		super(ctx);
	}
	
	public String getDateTime()
	{
		// The pattern has a fixed width, so timestamps that share a zone offset sort as text in
		// time order, which is the order getResultsByVehicle uses.
		SimpleDateFormat helper = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		return helper.format(new Date());
	}
	
	public String getId()
	{
		// The random UUID string serves as a user uid or a vehicle vin and is the only link
		// between rows of different tables.
		return UUID.randomUUID().toString();
	}
	
	public void addSomeRecords()
	{
		// Seeds nine rows: one user, two vehicles and three results for each vehicle, with one
		// open and close of the database per row.
		User user = new User();
		user.uid = getId();
		user.name = "Johnny Bravo";
		user.password = null;
		add(user);
		
		String[] names = {"Audi R10 TDI", "Mercedes SLS AMG GT3"};
		Vehicle vehicle;
		Result result;
		Random random = new Random();
		
		for (String name : names)
		{
			vehicle = new Vehicle();
			vehicle.vin = getId();
			vehicle.uid = user.uid;
			vehicle.name = name;
			add(vehicle);
			
			for (int i = 0; i < 3; i++)
			{
				result = new Result();
				result.vin = vehicle.vin;
				result.date = getDateTime();
				// nextFloat lies in [0,1), so 0-60 falls in [3.0,6.0) and 1/4 in [10.0,20.0); for
				// example 0.5 and 0.25 give "0-60: 4.5s  1/4: 12.5s".
				result.name = String.format("0-60: %.1fs  1/4: %.1fs", 3.0f + 3.0f * random.nextFloat(), 10.0f + 10.0f * random.nextFloat());
				result.description = null;
				result.statistics = null;
				result.history = null;
				add(result);
			}
		}
	}
	
	/**
	 * Builds a text tree: each user name, each of that user's vehicles in brackets, then that
	 * vehicle's result names, with one query per user and per vehicle.
	 */
	public String getSomeRecords()
	{
		StringBuilder s = new StringBuilder();
		for (User user : getUsers())
		{
			s.append(user.name).append("\n");
			List<Vehicle> vehicles = getVehiclesByUser(user);
			for (Vehicle vehicle : vehicles)
			{
				s.append("[ ").append(vehicle.name).append(" ]\n");
				List<Result> results = getResultsByVehicle(vehicle);
				for (Result result : results)
				{
					s.append("").append(result.name).append("\n");
				}
			}
		}
		return s.toString();
	}
	
	private User currentUser;
	private Vehicle currentVehicle;
	
	public User getCurrentUser()
	{
		return currentUser;
	}
	
	public Vehicle getCurrentVehicle()
	{
		return currentVehicle;
	}
	
	/**
	 * Picks the first user in name order and that user's first vehicle in name order, inserting a
	 * placeholder row first whenever either list is empty.
	 */
	public void setCurrentUser()
	{
		List<User> users = getUsers();
		if (users.size() == 0)
		{
			User user = new User();
			user.uid = getId();
			user.name = "User";
			user.password = null;
			add(user);
			// Adding the new row to the local list lets get(0) succeed without querying again.
			users.add(user);
		}
		currentUser = users.get(0);
		
		List<Vehicle> vehicles = getVehiclesByUser(currentUser);
		if (vehicles.size() == 0)
		{
			Vehicle vehicle = new Vehicle();
			vehicle.vin = getId();
			vehicle.uid = currentUser.uid;
			vehicle.name = "Vehicle";
			add(vehicle);
			vehicles.add(vehicle);
		}
		
		currentVehicle = vehicles.get(0);
	}
	
	public void setCurrentResult(String name, String statistics, String history)
	{
		Result result = new Result();
		// Files the result under currentVehicle, so setCurrentUser must have run first.
		result.vin = currentVehicle.vin;
		result.date = getDateTime();
		result.name = name;
		result.description = null;
		result.statistics = statistics;
		result.history = history;
		add(result);
	}
}
