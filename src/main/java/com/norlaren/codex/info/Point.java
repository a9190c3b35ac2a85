/*
 * Holds a screen position and measures the straight-line distance to another one. For example,
 * from (0,0) to (3,4) the distance is 5.
 */
package com.norlaren.codex.info;

/**
 * A point on the screen, in pixels.
 */
public class Point {
	private float x;
	private float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float distanceTo(Point other) {
		return (float) Math.hypot(this.x - other.x, this.y - other.y);
	}
}
