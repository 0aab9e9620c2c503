/*
 * An ArrayList of CarPoint with a max() method that takes each component's maximum independently.
 * The result can therefore combine values from different points.
 */
package com.zenrevia.model;

import java.util.ArrayList;

public class CarPointList extends ArrayList<CarPoint> {
	private static final long serialVersionUID = 1L;

	public CarPointList()
	{
	}	
	
	public CarPoint max()
	{
		// Starts from all zeros, so an empty list returns zeros and a component whose values are
		// all negative stays at 0.
		CarPoint max_point = new CarPoint();
		
		for(CarPoint point : this)
		{
			if(point.time > max_point.time)
			{
				max_point.time = point.time;
			}			
			if(point.distance > max_point.distance)
			{
				max_point.distance = point.distance;
			}
			if(point.speed > max_point.speed)
			{
				max_point.speed = point.speed;
			}
			if(point.acceleration > max_point.acceleration)
			{
				max_point.acceleration = point.acceleration;
			}
		}
		return max_point;
	}
}
