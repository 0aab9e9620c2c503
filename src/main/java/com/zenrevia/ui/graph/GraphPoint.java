package com.zenrevia.ui.graph;

/**
 * One plotted value in data units, with its screen position once GraphSource.setPath has run.
 */
public class GraphPoint {
	public float x;
	public float y;
	public float transformed_x;
	public float transformed_y;

	public GraphPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
