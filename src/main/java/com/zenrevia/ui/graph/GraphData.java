/*
 * Holds five series (speed, distance, acceleration, power, torque) and turns a Sector's samples
 * into point arrays, axis bounds and screen paths for speed-vs-time or power-vs-rpm graphs.
 * rebuildSector stores the sector and clears the series. rebuild then refreshes the unit legends,
 * reloads the points, recomputes each series' max through GraphSource.getBounds and sets the X
 * range. setPath maps points to pixels and caches on size and margin. rebuild drops that cache and
 * every path, so the next setPath builds them again. touchdown passes a touch to the series shown
 * in the current mode.
 */
package com.zenrevia.ui.graph;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenrevia.model.CarAccelerationSample;
import com.zenrevia.model.CarPoint;
import com.zenrevia.model.Sector;
import com.zenrevia.model.Unit;
import com.zenrevia.model.Units;

public class GraphData {

	// 1 - time on X axis, 2 - rpm on X axis.
	private int graphType = GraphView.GRAPH_TYPE_SPEED_VS_TIME;

	// 0 - from
	// 1 - to
	public float minX;
	/**
	 * X range in the current X units: time in speed mode, rpm in power mode, where it defaults to
	 * 1500–6500 without a sector.
	 */
	public float maxX;
	
	/**
	 * The index values set here are the speed-mode ones. rebuild moves power and torque to 0 and 1
	 * in rpm mode.
	 */
	public GraphSource speed        = new GraphSource();
	public GraphSource distance     = new GraphSource();
	public GraphSource acceleration = new GraphSource();
	public GraphSource power        = new GraphSource();
	public GraphSource torque       = new GraphSource();

    public GraphData() {
		
		speed.color           = Color.YELLOW;
        speed.line            = 2.0f;
        speed.blur            = 4.0f;
        speed.index           = 0;

        distance.color        = Color.RED;
        distance.line         = 2.0f;
        distance.blur         = 4.0f;
        distance.index        = 1;
		
		acceleration.color    = Color.BLUE;
        acceleration.line     = 1.0f; 
        acceleration.blur     = 3.0f;
        acceleration.index    = 2;

        power.color           = Color.MAGENTA;
        power.line            = 2.0f;
        power.blur            = 3.0f;
        power.index           = 3;
        
        torque.color          = Color.GREEN;
        torque.line           = 2.0f;
        torque.blur           = 3.0f;
        torque.index          = 4;
        
		// No sector exists yet, so no points are loaded and every bound falls back to its unit's
		// minimum step.
		rebuild(graphType);
    }

    // Rebuild.
	// Specified units on X axis.
	public void rebuild(int graphType) {
		
		this.graphType = graphType;
		
		// A null cache makes equals fail in setPath, so paths are rebuilt for the new data.
		lastSize   = null;
		lastMargin = null;
		
		// Sync by units.
		speed.legend        = Units.current.speed;
		distance.legend     = Units.current.distance;
		acceleration.legend = Units.current.acceleration;
		power.legend        = Units.current.power;
		torque.legend       = Units.current.torque;
		
		// Set points.
		if(sector != null) {
			clear();
			setPoints(sector, graphType);
		}

		// Calculate maximum.
		speed.max        = speed.getBounds(getXAxisUnit(), Units.current.speed);
		speed.path       = null;
		distance.max     = distance.getBounds(getXAxisUnit(), Units.current.distance);
		distance.path    = null;
		acceleration.max = acceleration.getBounds(getXAxisUnit(), Units.current.acceleration);
		acceleration.path = null;
        power.max        = power.getBounds(getXAxisUnit(), Units.current.power);
        power.path       = null;
        torque.max       = torque.getBounds(getXAxisUnit(), Units.current.torque);
        torque.path      = null;
        
		// Get maximum bounds.
		if(graphType == GraphView.GRAPH_TYPE_SPEED_VS_TIME) {
			// The X extent is the largest of the speed, distance, acceleration and torque bounds.
			// The axis starts at zero.
			maxX = max(speed.max.x, distance.max.x, acceleration.max.x, torque.max.x);
		    minX = 0f;

		    power.index = 3;
			torque.index = 4;
		} else if(graphType == GraphView.GRAPH_TYPE_POWER_VS_RPM) {
			if(sector != null) {
				maxX = (float) sector.getMaxRpm();
				minX = (float) sector.getMinRpm();		    
			} else {
				maxX = 6500;
				minX = 1500;
			}

			// In rpm mode power and torque take the first two index slots.
			power.index = 0;
			torque.index = 1;
		}
	}
	
	private Unit getXAxisUnit() {
		return Units.current.time;
	}
	
	private Sector sector;
	
	public boolean hasSector() {
		return sector != null;
	}
	
	public void rebuildSector(Sector sector, int graphType) {
		this.sector = sector;
		
		clear();
		rebuild(graphType);
	}
	
	void clear() {
		this.speed.clear();
		this.distance.clear();
		this.acceleration.clear();
		this.power.clear();
		this.torque.clear();
	}
	
	public void touchdown(PointF point) {
		
	    // Speed mode updates speed, distance, acceleration and power touches. Rpm mode updates
	    // only power and torque.
	    if(this.graphType == GraphView.GRAPH_TYPE_SPEED_VS_TIME) {
            this.speed.touchdown(point);
            this.distance.touchdown(point);
            this.acceleration.touchdown(point);
            this.power.touchdown(point);
	    } else if(this.graphType == GraphView.GRAPH_TYPE_POWER_VS_RPM) {
	        this.power.touchdown(point);
	        this.torque.touchdown(point);
	    }
	}
	
	// Find maximum value.
	float max(float x, float y, float z, float w) {
		return Math.max(Math.max(x, w), Math.max(y, z));
	}
	
	// Last size used to build paths.
	private Point lastSize;

	boolean equals(Point a, Point b) {
	    
	    // A null on either side counts as different, which forces a rebuild.
	    return (a != null) && (b != null) && 
	            (a.x == b.x) && (a.y == b.y);
	}
	
	boolean equals(RectF a, RectF b) {

        return (a != null) && (b != null) && 
                (a.left == b.left) && (a.top == b.top) && 
                (a.right == b.right) && (a.bottom == b.bottom);
    }
	
	// Last margin used to build paths.
	private RectF lastMargin;
	
	// Build path.
	public void setPath(Point size, RectF margin) {
	
	    // Paths are recomputed only when size or margin differs from the last build.
	    if(!equals(lastSize, size) ||
	        !equals(lastMargin, margin)) {
		
	        lastSize   = size;
	        lastMargin = margin;
	        
	        PointF area = new PointF();
	        
	        // Example: size 1000×500 with margins left 50, right 10, top 20, bottom 30 gives an
	        // area of 940×450 and y0 = 470. With X from 1500 to 6500, kX = 0.188 and x0 = 50 − 282
	        // = −232, so 1500 maps to 50 and 6500 to 990.
	        area.x   = size.x - (margin.left + margin.right); 
	        area.y   = size.y - (margin.top  + margin.bottom); 
	        
	        float y0 = size.y - margin.bottom;
	        
	        float kX = area.x / (maxX - minX); 
	        float x0 = margin.left - minX * kX;
	        
	        // The Y scale is negative so larger values rise. A value equal to max.y lands at 470 −
	        // 450 = 20, the top margin.
	        speed.setPath(x0, y0, kX, -area.y / speed.max.y);
	        distance.setPath(x0, y0, kX, -area.y / distance.max.y);
	        acceleration.setPath(x0, y0, kX, -area.y / acceleration.max.y);
	        power.setPath(x0, y0, kX, -area.y / power.max.y);
	        torque.setPath(x0, y0, kX, -area.y / torque.max.y);        
	    }
	}
    
	// Set points.
	void setPoints(Sector values, int graphType) {

	    // X must strictly increase. Since last_x starts at 0, a first sample at x = 0 is skipped.
	    // Each skipped sample leaves a null slot at the array's end, and GraphSource loops stop at
	    // the first null.
	    float last_x = 0;
	    
	    // #1: new method.
	    if(values.accelerationSamples != null && 
	       values.count != 0 &&
	       values.accelerationSamples[0] != null) {
	        
            // Arrays are sized to values.count, so only the first index entries are filled.
            int index = 0;
            int length = values.count;
            
            speed.points   = new GraphPoint[length];
            distance.points = new GraphPoint[length];
            acceleration.points = new GraphPoint[length];
            power.points = new GraphPoint[length];
            torque.points = new GraphPoint[length];
            
            // Set start timestamp.
            long start = values.accelerationSamples[0].beginTimeStamp;

	        for(CarAccelerationSample p : values.accelerationSamples) {

	            if(p == null) {
	                // A null sample ends loading, leaving the remaining slots null.
	                return;
	            }

	            float x = 0;

	            if(graphType == GraphView.GRAPH_TYPE_SPEED_VS_TIME) {
	                // The timestamp difference is scaled by 0.001 (2500 → 2.5) and then by the
	                // time unit factor.
	                x = (float)((p.beginTimeStamp - start) * 0.001 * Units.current.time.factor);
	            } else if(graphType == GraphView.GRAPH_TYPE_POWER_VS_RPM) {
	                // Rpm is derived as speed times the sector's rpm factor.
	                x = (float)(p.beginSpeed * values.getRpmFactor());
	            }
	            
	            // Skip points that don't advance on X.
	            if(x <= last_x) {
	                continue;
	            }

	            // Set last.
	            last_x = x;

	            this.speed.points[index]   = new GraphPoint(x, (float)(p.beginSpeed * Units.current.speed.factor));
                this.distance.points[index] = new GraphPoint(x, (float)(p.beginDistance * Units.current.distance.factor));
                // Acceleration and power are stored without a unit factor.
                this.acceleration.points[index] = new GraphPoint(x, (float)p.carAcceleration);
                this.power.points[index] = new GraphPoint(x, (float)p.power);
                this.torque.points[index] = new GraphPoint(x, (float)(p.torque * Units.current.torque.factor));

                // Next index.
                index++;
	        }

	        return;
	    }
	    
        // #2: old-style method
		if(values.points == null || 
		   values.points.size() == 0) {
			return;
		}

		int index = 0;
		int length = values.points.size();
		
		speed.points = new GraphPoint[length];
		distance.points = new GraphPoint[length];
		acceleration.points = new GraphPoint[length];
		
		// Unlike the sample path, time differences here are not scaled by 0.001.
		double start = values.points.get(0).time;
		
		for(CarPoint p : values.points) {
		
			if(p == null) {
				break;
			}
			
			// Convert value.
			float x = (float)((p.time - start) * Units.current.time.factor);
			// Here equal X values are kept and only decreasing ones are skipped.
			if(x < last_x) {
				continue;
			}
			
			// Set last.
			last_x = x;
			
			this.speed.points[index] = new GraphPoint(x, (float)(p.speed * Units.current.speed.factor));
			this.distance.points[index] = new GraphPoint(x, (float)(p.distance * Units.current.distance.factor));
			this.acceleration.points[index] = new GraphPoint(x, (float)p.acceleration);
		
			// Next index.
			index++;
		}
	}
	
	//
	// 8th gear speed+distance+acceleration sample
	//
	void sample() {
		
		float maxX = 55.5f;
		float maxY = 175.0f;
		float maxZ = 2.0f;
		float maxW = 2.5f;
		
		// Drop points.
		int count = 100;

		this.speed.points = new GraphPoint[count];
		this.distance.points = new GraphPoint[count];
		this.acceleration.points = new GraphPoint[count];
		this.power.points = new GraphPoint[count];
		
		float x = 0f;
		float dx = maxX / count;
		
		for(int index = 0; index < count; index++) {

			float t = (float)index / count;
			
			float y = maxY * t;
			float z = maxZ * t * t;
			float w = maxW * t * (1f - t);
			
			this.speed.points[index] = new GraphPoint(x, y);
			this.distance.points[index] = new GraphPoint(x, z);
			this.acceleration.points[index] = new GraphPoint(x, w);
			
			// Next point.
			x += dx;
		}
	}

}
