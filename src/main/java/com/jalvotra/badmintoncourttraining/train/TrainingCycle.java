/*
 * Steps through a training's stages and points for two players, keeping a current position and a
 * lookahead position. The private getNext computes the lookahead from the current indices without
 * moving them, so the peek methods can call it repeatedly, while next copies its result into the
 * current fields. Player one's list decides when a stage ends. start must run before next or the
 * peek methods, since stageIndex begins at -1.
 */
package com.jalvotra.badmintoncourttraining.train;

import java.util.ArrayList;
import java.util.List;

public class TrainingCycle
{
	private Training training;
	/**
	 * In these indices -1 means no current stage or point. A point search begins one past the
	 * stored value.
	 */
	private int stageIndex = -1;
	private int pointIndex1 = -1;
	private int pointIndex2 = -1;
	private int nextStageIndex;
	private int nextPointIndex1;
	private int nextPointIndex2;
	/**
	 * Counts the main points reached within the current stage, starting at 1.
	 */
	private int pointNum = 1;
	private List<Point> intermediatePoints1 = new ArrayList<Point>();
	private List<Point> intermediatePoints2 = new ArrayList<Point>();
	
	public TrainingCycle(Training training) {
		this.training = training;
	}

	/**
	 * findPoint's result becomes the next index, and -1 means no point remained. When a list is
	 * given, the points skipped between the search start and that index are added to it. If player
	 * one has no further point, the search moves to the next stage and reports a stage change.
	 * Past the last stage, all lookahead indices become -1. Example: points1 of size 5,
	 * pointIndex1 1, findPoint from 2 returns 4, so points 2 and 3 are collected.
	 */
	private boolean getNext(List<Point> intermediatePoints1,
			List<Point> intermediatePoints2)
	{
		boolean stageChanged = false;
		nextStageIndex = stageIndex;
		nextPointIndex1 = pointIndex1;
		nextPointIndex2 = pointIndex2;
		if (intermediatePoints1 != null) {
			intermediatePoints1.clear();
		}
		if (intermediatePoints2 != null) {
			intermediatePoints2.clear();
		}
		while (true) {
			if (nextStageIndex >= training.getStageCount()) {
				nextStageIndex = -1;
				nextPointIndex1 = -1;
				nextPointIndex2 = -1;
				break;
			}
			Stage stage = training.getStage(nextStageIndex);
			// The +1 keeps the current point from being found again; after start sets -1 the
			// search begins at 0.
			int startPointIndex1 = nextPointIndex1 + 1;
			int startPointIndex2 = nextPointIndex2 + 1;
			nextPointIndex1 = Point.findPoint(stage.getPoints1(),
					startPointIndex1);
			nextPointIndex2 = Point.findPoint(stage.getPoints2(),
					startPointIndex2);
			if (intermediatePoints1 != null) {
				int endPointIndex1;
				if (nextPointIndex1 == -1) {
					endPointIndex1 = stage.getPointCount1();
				} else {
					endPointIndex1 = nextPointIndex1;
				}
				// When nothing is found, the end index is the list size, so every point from the
				// start to the end is collected, e.g. indices 2 to 4 in a list of 5.
				for (int i = startPointIndex1; i <= endPointIndex1 - 1; i++) {
					intermediatePoints1.add(stage.getPoint1(i));
				}
			}
			if (intermediatePoints2 != null) {
				int endPointIndex2;
				if (nextPointIndex2 == -1) {
					endPointIndex2 = stage.getPointCount2();
				} else {
					endPointIndex2 = nextPointIndex2;
				}
				for (int i = startPointIndex2; i <= endPointIndex2 - 1; i++) {
					intermediatePoints2.add(stage.getPoint2(i));
				}
			}
			if (nextPointIndex1 != -1) {
				break;
			} else {
				nextStageIndex++;
				// Player one's index is already -1 here, so both lists restart at 0 in the new
				// stage.
				nextPointIndex2 = -1;
				stageChanged = true;
			}
		}
		return stageChanged;
	}

	public void start()
	{
		stageIndex = 0;
		pointIndex1 = -1;
		pointIndex2 = -1;
		pointNum = 1;
		getNext(null, null);
		// The first main point may lie in a later stage, or there may be none (-1).
		stageIndex = nextStageIndex;
		pointIndex1 = nextPointIndex1;
		pointIndex2 = nextPointIndex2;
	}

	public int getStageNum()
	{
		return stageIndex + 1;
	}

	public int getPointNum()
	{
		return pointNum;
	}

	public int getPointCount() {
		if (stageIndex != -1) {
			return training.getStage(stageIndex).getNotIntermediatePointCount();
		} else {
			return 0;
		}
	}

	public Stage getStage()
	{
		Stage stage;
		if (stageIndex > -1 && stageIndex < training.getStageCount()) {
			stage = training.getStage(stageIndex);
		} else {
			stage = null;
		}
		return stage;
	}

	public Point getPoint1()
	{
		Point point;
		if (stageIndex > -1 && stageIndex < training.getStageCount()) {
			if (pointIndex1 > -1 && pointIndex1 < training.getStage(stageIndex)
					.getPointCount1()) {
				point = training.getStage(stageIndex).getPoint1(pointIndex1);
			} else {
				point = null;
			}
		} else {
			point = null;
		}
		return point;
	}

	public Point getPoint2()
	{
		Point point;
		if (stageIndex > -1 && stageIndex < training.getStageCount()) {
			if (pointIndex2 > -1 && pointIndex2 < training.getStage(stageIndex)
					.getPointCount2()) {
				point = training.getStage(stageIndex).getPoint2(pointIndex2);
			} else {
				point = null;
			}
		} else {
			point = null;
		}
		return point;
	}

	public Stage getNextStage()
	{
		getNext(null, null);
		Stage stage;
		if (nextStageIndex > -1 && nextStageIndex < training.getStageCount()) {
			stage = training.getStage(nextStageIndex);
		} else {
			stage = null;
		}
		return stage;
	}

	public Point getNextPoint1()
	{
		getNext(null, null);
		Point point;
		if (nextStageIndex > -1 && nextStageIndex < training.getStageCount()) {
			if (nextPointIndex1 > -1 && nextPointIndex1 < training
					.getStage(nextStageIndex).getPointCount1()) {
				point = training.getStage(nextStageIndex)
						.getPoint1(nextPointIndex1);
			} else {
				point = null;
			}
		} else {
			point = null;
		}
		return point;
	}

	public Point getNextPoint2()
	{
		getNext(null, null);
		Point point;
		if (nextStageIndex > -1 && nextStageIndex < training.getStageCount()) {
			if (nextPointIndex2 > -1 && nextPointIndex2 < training
					.getStage(nextStageIndex).getPointCount2()) {
				point = training.getStage(nextStageIndex)
						.getPoint2(nextPointIndex2);
			} else {
				point = null;
			}
		} else {
			point = null;
		}
		return point;
	}

	/**
	 * Moves the current position to the lookahead and refills the stored intermediate lists with
	 * the points passed over. pointNum restarts at 1 when a stage boundary was crossed.
	 */
	public void next()
	{
		boolean stageChanged = getNext(intermediatePoints1,
				intermediatePoints2);
		if (stageChanged) {
			pointNum = 1;
		} else {
			pointNum++;
		}
		stageIndex = nextStageIndex;
		pointIndex1 = nextPointIndex1;
		pointIndex2 = nextPointIndex2;
	}

	public List<Point> getIntermediatePoints1()
	{
		return intermediatePoints1;
	}

	public List<Point> getIntermediatePoints2()
	{
		return intermediatePoints2;
	}

	/**
	 * Uses a fresh list so the stored intermediate points of the current step stay untouched.
	 */
	public List<Point> getNextIntermediatePoints1()
	{
		List<Point> intermediatePoints1 = new ArrayList<Point>();
		getNext(intermediatePoints1, null);
		return intermediatePoints1;
	}

	public List<Point> getNextIntermediatePoints2()
	{
		List<Point> intermediatePoints2 = new ArrayList<Point>();
		getNext(null, intermediatePoints2);
		return intermediatePoints2;
	}
}
