/*
 * Checks how TrainingCycle walks a Training's stages: start() lands on the first main
 * (non-intermediate) point of the first stage that has one, and each next() moves to the following
 * main point. The intermediate points passed over are collected, even across a stage boundary. The
 * second point list moves in step with the first by main points, and once the last main point is
 * passed the cycle reports no point, no stage and stage number 0.
 */
package com.jalvotra.badmintoncourttraining.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class TrainingCycleTest {

    /**
     * Builds a point at (x, 0) flagged as intermediate or main; the assertions compare by
     * identity, so the x values only keep the points distinct.
     */
    private static Point point(float x, boolean intermediate) {
        Point point = new Point(x, 0f);
        point.setIntermediate(intermediate);
        return point;
    }

    @Test
    public void stepsOverIntermediatePointsAndIntoTheNextStage() {
        // The first stage runs main a, intermediate i1, main b, then trailing intermediate t; the
        // second leads with intermediate i2 before main c.
        Point a = point(1, false), i1 = point(2, true), b = point(3, false), t = point(4, true);
        Point i2 = point(5, true), c = point(6, false);
        Stage first = new Stage(1, 8f);
        first.addPoint1(a);
        first.addPoint1(i1);
        first.addPoint1(b);
        first.addPoint1(t);
        Stage second = new Stage(2, 10f);
        second.addPoint1(i2);
        second.addPoint1(c);
        Training training = new Training();
        training.addStage(first);
        training.addStage(second);

        TrainingCycle cycle = new TrainingCycle(training);
        cycle.start();
        assertSame(a, cycle.getPoint1());
        assertEquals(1, cycle.getStageNum());
        // Only main points are counted: the first stage holds four points, of which a and b are
        // main.
        assertEquals(2, cycle.getPointCount());
        // Peeking leaves the cursor where it is.
        assertSame(b, cycle.getNextPoint1());
        assertEquals(Collections.singletonList(i1), cycle.getNextIntermediatePoints1());
        assertSame(a, cycle.getPoint1());

        cycle.next();
        assertSame(b, cycle.getPoint1());
        assertEquals(2, cycle.getPointNum());
        assertEquals(Collections.singletonList(i1), cycle.getIntermediatePoints1());
        // b is the first stage's last main point, so the stage that follows is already reported
        // here.
        assertSame(second, cycle.getNextStage());

        // Crossing the stage collects the old stage's trailing and the new stage's leading points.
        cycle.next();
        assertSame(c, cycle.getPoint1());
        assertEquals(2, cycle.getStageNum());
        assertEquals(1, cycle.getPointNum());
        assertEquals(1, cycle.getPointCount());
        // Trailing t from the old stage comes before leading i2 from the new one.
        assertEquals(Arrays.asList(t, i2), cycle.getIntermediatePoints1());

        assertNull(cycle.getNextPoint1());
        // Stepping past the last main point of the last stage empties the cursor.
        cycle.next();
        assertNull(cycle.getPoint1());
        assertNull(cycle.getStage());
        assertEquals(0, cycle.getStageNum());
    }

    @Test
    public void secondPlayerFollowsTheFirstByMainPoints() {
        Point x = point(1, false), j = point(2, true), y = point(3, false);
        Stage stage = new Stage(1, 8f);
        // Player one has two main points and player two has x, j, y, so one next() brings player
        // two to y with j collected.
        stage.addPoint1(point(4, false));
        stage.addPoint1(point(5, false));
        stage.addPoint2(x);
        stage.addPoint2(j);
        stage.addPoint2(y);
        Training training = new Training();
        training.addStage(stage);

        TrainingCycle cycle = new TrainingCycle(training);
        cycle.start();
        assertSame(x, cycle.getPoint2());
        assertSame(y, cycle.getNextPoint2());
        cycle.next();
        assertSame(y, cycle.getPoint2());
        assertEquals(Collections.singletonList(j), cycle.getIntermediatePoints2());
    }

    @Test
    public void startBeginsAtTheFirstStageWithAMainPoint() {
        Point a = point(1, false);
        Stage lead = new Stage(1, 8f);
        // This stage holds only an intermediate point, so start() skips it and begins in stage 2.
        lead.addPoint1(point(2, true));
        Stage second = new Stage(2, 10f);
        second.addPoint1(a);
        Training training = new Training();
        training.addStage(lead);
        training.addStage(second);

        TrainingCycle cycle = new TrainingCycle(training);
        cycle.start();
        assertSame(a, cycle.getPoint1());
        assertEquals(2, cycle.getStageNum());

        // With no stages there is nothing to start on.
        cycle = new TrainingCycle(new Training());
        cycle.start();
        assertNull(cycle.getPoint1());
        assertEquals(0, cycle.getPointCount());
    }
}
