/*
 * Holds one stage of a training: a speed, an id, a name and two ordered point lists, one per
 * player. Callers fill the lists with the add methods and read them by index or as the lists
 * themselves. The counting methods skip points that report themselves as intermediate, so they
 * give only a stage's main positions.
 */
package com.jalvotra.badmintoncourttraining.train;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Stage implements Serializable
{
	private float speed;
	private int id;
	private String name;
	private List<Point> points1 = new ArrayList<Point>();
	private List<Point> points2 = new ArrayList<Point>();
	
	
	public Stage() {
		
	}

	public Stage(int id, float speed) {
		this();
		this.id = id; 
		this.speed = speed;
	}

	public void addPoint1(Point point)
	{
		points1.add(point);
	}

	public void addPoint2(Point point)
	{
		points2.add(point);
	}

	public int getPointCount1()
	{
		return points1.size();
	}

	public int getPointCount2()
	{
		return points2.size();
	}

	public Point getPoint1(int i)
	{
		return points1.get(i);
	}

	public Point getPoint2(int i)
	{
		return points2.get(i);
	}

	public float getSpeed()
	{
		return speed;
	}

	public void setSpeed(float speed)
	{
		this.speed = speed;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	
	/**
	 * Returns the list itself, not a copy, so changes made through it alter the stage.
	 */
	public List<Point> getPoints1()
	{
		return points1;
	}

	public List<Point> getPoints2()
	{
		return points2;
	}

	public void clearPoints1()
	{
		points1.clear();
	}

	public void clearPoints2()
	{
		points2.clear();
	}

	
	/**
	 * Counts only the first list, so a stage's main-point count follows the first player alone.
	 */
	public int getNotIntermediatePointCount()
	{
		return getNotIntermediatePointCount1();
	}

	public int getNotIntermediatePointCount1()
	{
		int ret = 0;
		for (int i = 0; i < points1.size(); i++) {
			if (!points1.get(i).isIntermediate()) {
				ret++;
			}
		}
		return ret;
	}

	public int getNotIntermediatePointCount2()
	{
		int ret = 0;
		for (int i = 0; i < points2.size(); i++) {
			if (!points2.get(i).isIntermediate()) {
				ret++;
			}
		}
		return ret;
	}

	
	/**
	 * Falls back to the default Object text when no name has been set.
	 */
	@Override
	public String toString()
	{
		if (name == null) {
			return super.toString();
		} else {
			return name;
		}
	}
}
