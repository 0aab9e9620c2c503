/*
 * Loads one color and one label per Status from resources in the constructor, so toColor and
 * toString are plain switch lookups on the cached values. Any status outside the four known ones
 * gets white or the unknown label.
 */
package com.zenrevia.logic.common;

import android.content.res.Resources;
import android.graphics.Color;

import com.zenrevia.R;

public class StatusUtils
{
	int color_waiting;
	int color_calibrated;
	int color_started;
	int color_stopped;
	
	String status_waiting;
	String status_calibrated;
	String status_started;
	String status_stopped;
	String unknown;

	public StatusUtils(Resources resources)
	{
		color_waiting = resources.getColor(R.color.status_waiting); 
		color_calibrated = resources.getColor(R.color.status_calibrated);
		color_started = resources.getColor(R.color.status_started); 
		color_stopped = resources.getColor(R.color.status_stopped);
						
		status_waiting = resources.getString(R.string.status_waiting);
		status_calibrated = resources.getString(R.string.status_calibrated);
		status_started = resources.getString(R.string.status_started);
		status_stopped = resources.getString(R.string.status_stopped);
		unknown = resources.getString(R.string.unknown);
	}
	
	public int toColor(Status status)
	{
		int color;
		
		// Switching on a null status throws NullPointerException, because the enum switch reads
		// its ordinal.
		switch (status)
		{
	    	case Waiting:
	    		color = color_waiting;
	    		break;
	    	case Calibrated:
	    		color = color_calibrated;
	    		break;
	    	case Started:
	    		color = color_started;
	    		break;
	    	case Stopped:
	    		color = color_stopped;
	    		break;
	    	// Reached only if Status gets a constant that has no case here.
	    	default:
	    		color = Color.WHITE;
	    		break;
		}

		return color;
	}
	
	public String toString(Status status)
	{
		String text;

		switch (status)
		{
	    	case Waiting:
	    		text = status_waiting;
	    		break;
	    	case Calibrated:
	    		text = status_calibrated;
	    		break;
	    	case Started:
	    		text = status_started;
	    		break;
	    	case Stopped:
	    		text = status_stopped;
	    		break;
	    	default:
	    		// Unknown statuses show the unknown label.
	    		text = unknown;
	    		break;
		}

		return text;
	}
}
