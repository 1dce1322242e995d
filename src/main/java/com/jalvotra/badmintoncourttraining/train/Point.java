package com.jalvotra.badmintoncourttraining.train;

import java.io.Serializable;
import java.util.List;

/**
 * A place on the half-court in metres, with the flags a training step needs. Two points are equal
 * when they stand at the same place.
 */
public class Point implements Serializable
{
	private float x;
	private float y;
	private boolean visible = true;
	private boolean intermediate;
	private boolean attack;
	private boolean firstPoint;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Point(boolean visible) {
		this.visible = visible;
	}

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}

	public void setXY(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Copies the position and the intermediate and attack flags; visibility stays as it is.
	 */
	public void set(Point point)
	{
		x = point.x;
		y = point.y;
		intermediate = point.intermediate;
		attack = point.attack;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isIntermediate()
	{
		return intermediate;
	}

	public void setIntermediate(boolean intermediate)
	{
		this.intermediate = intermediate;
	}

	public boolean isAttack()
	{
		return attack;
	}

	public void setAttack(boolean attack)
	{
		this.attack = attack;
	}

	/**
	 * True for a point of player 1 (a Point1 tag), false for player 2.
	 */
	public boolean isFirstPoint()
	{
		return firstPoint;
	}

	public void setFirstPoint(boolean firstPoint)
	{
		this.firstPoint = firstPoint;
	}

	/**
	 * Index of the first point at or after start that is not intermediate; -1 when there is none
	 * or start is negative.
	 */
	public static int findPoint(List<Point> points, int start)
	{
		if (start < 0) return -1;
		for (int i = start; i < points.size(); i++) {
			if (!points.get(i).isIntermediate()) return i;
		}
		return -1;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Point)) return false;
		Point point = (Point) o;
		return x == point.x && y == point.y;
	}

	@Override
	public int hashCode()
	{
		return 31 * Float.hashCode(x) + Float.hashCode(y);
	}
}
