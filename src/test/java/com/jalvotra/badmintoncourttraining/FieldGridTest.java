/*
 * Plain JVM tests of FieldGrid snapping between marks given in rising order.
 */
package com.jalvotra.badmintoncourttraining;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FieldGridTest {

    @Test
    public void linesBetweenMarksSnapEvenly() {
        FieldGrid grid = new FieldGrid(4, 4);
        // A grid with no marks snaps any value to 0.
        assertEquals(0f, grid.getNearGridX(42f), 0f);
        grid.setStepX(10f);
        grid.setStepX(-1f);
        grid.addX(0f);
        grid.addX(100f);
        grid.addX(125f);
        // Steps of 10 fill 0..100; a gap of 25 gets one line in its middle.
        assertEquals(13, grid.getGridXCount());
        assertEquals(20f, grid.getNearGridX(23f), 0f);
        assertEquals(30f, grid.getNearGridX(26f), 0f);
        assertEquals(112.5f, grid.getNearGridX(109f), 0f);
        // Values outside the marks clamp to the nearest end, 125 or 0.
        assertEquals(125f, grid.getNearGridX(400f), 0f);
        assertEquals(0f, grid.getNearGridX(-50f), 0f);
    }

    @Test(expected = IllegalArgumentException.class)
    public void marksMustRise() {
        FieldGrid grid = new FieldGrid(4, 4);
        grid.addY(10f);
        // A mark equal to the previous one throws, so marks must strictly rise.
        grid.addY(10f);
    }
}
