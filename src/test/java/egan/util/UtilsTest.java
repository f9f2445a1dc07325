/*
 * Tests the static helpers in `Utils`: in-place row sort, rotations, vector arithmetic and
 * permutations with signs. Each test uses small literal inputs whose expected outputs can be
 * checked by hand.
 */
package egan.util;

import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Test;

public class UtilsTest {

    @Test
    public void qsSortsRowsByOneColumn() {
        double[][] rows = { { 0, 5 }, { 1, -2 }, { 2, 7 }, { 3, 0 }, { 4, 5 }, { 5, 1 } };
        // Sorts rows by column 1 over the inclusive index range 0..5, in place. Afterwards row {1,
        // −2} comes first and row {2, 7} last.
        Utils.qs(1, rows, 0, rows.length - 1);
        for (int i = 1; i < rows.length; i++)
            assertTrue(rows[i - 1][1] <= rows[i][1]);
        assertEquals(1, rows[0][0], 0);
        assertEquals(2, rows[5][0], 0);
    }

    @Test
    public void qsLeavesEqualValuesAndSortsAPartOnly() {
        // With all keys equal, this call leaves the rows in their starting order.
        double[][] rows = { { 0, 3 }, { 1, 3 }, { 2, 3 } };
        Utils.qs(1, rows, 0, 2);
        assertEquals(0, rows[0][0], 0);
        assertEquals(2, rows[2][0], 0);

        double[][] part = { { 9 }, { 3 }, { 1 }, { 2 }, { 0 } };
        // Only indices 1..3 are sorted, {3, 1, 2} → {1, 2, 3}, and both ends stay put.
        Utils.qs(0, part, 1, 3);
        assertArrayEquals(new double[] { 9, 1, 2, 3, 0 }, new double[] { part[0][0], part[1][0], part[2][0], part[3][0], part[4][0] }, 0);
    }

    @Test
    public void rotationsTransformVectors() {
        double[][] m = new double[3][3];
        // The last argument is the axis length, 2 for (0, 0, 2), so the axis is the z axis. A
        // quarter turn sends (1, 0, 0) to (0, −1, 0) and (0, 1, 0) to (1, 0, 0).
        Utils.setRotation(m, Math.PI / 2, new double[] { 0, 0, 2 }, 2);
        double[] v = { 1, 0, 0 };
        Utils.transform(m, v);
        assertArrayEquals(new double[] { 0, -1, 0 }, v, 1e-12);
        double[] out = new double[3];
        Utils.transform(m, new double[] { 0, 1, 0 }, out);
        assertArrayEquals(new double[] { 1, 0, 0 }, out, 1e-12);

        Utils.setRotation(m, 0.7, new double[] { 1, 1, 1 }, 0);
        assertArrayEquals("a zero axis length gives the identity", new double[] { 0, 1, 0 }, m[1], 0);
        // transform keeps working when the dimension changes
        double[] w = { 1, 2 };
        // A 2 × 2 matrix after the 3 × 3 one: the swap matrix turns (1, 2) into (2, 1).
        Utils.transform(new double[][] { { 0, 1 }, { 1, 0 } }, w);
        assertArrayEquals(new double[] { 2, 1 }, w, 0);
    }

    @Test
    public void vectorHelpers() {
        double[] v = { 3, 4 };
        // Returns the length, 5, and scales the vector by it. A zero vector returns 0 and is left
        // unchanged.
        assertEquals(5, Utils.normalise(v), 1e-12);
        assertArrayEquals(new double[] { 0.6, 0.8 }, v, 1e-12);
        double[] zero = { 0, 0 };
        assertEquals(0, Utils.normalise(zero), 0);
        assertArrayEquals(new double[] { 0, 0 }, zero, 0);
        // Only the first two components are paired: 1 · 3 + 2 · 4 = 11.
        assertEquals(11, Utils.dot(new double[] { 1, 2, 9 }, new double[] { 3, 4 }), 0);
        assertArrayEquals(new double[] { 0, 0, 1 }, Utils.cross(new double[] { 1, 0, 0 }, new double[] { 0, 1, 0 }), 0);

        Random r = new Random(3);
        for (int i = 0; i < 50; i++) {
            // With `true`, every vector drawn has z ≥ 0.
            double[] u = Utils.randomUnitVec(r, true);
            assertEquals(1, Utils.dot(u, u), 1e-12);
            assertTrue(u[2] >= 0);
        }
    }

    @Test
    public void permutationsComeInOrderWithTheirSigns() {
        // Each row holds a permutation followed by its sign, ±1, in lexicographic order.
        // `permutations(0)` gives the single row {1}.
        int[][] p = Utils.permutations(3);
        assertEquals(6, p.length);
        assertArrayEquals(new int[] { 0, 1, 2, 1 }, p[0]);
        assertArrayEquals(new int[] { 0, 2, 1, -1 }, p[1]);
        assertArrayEquals(new int[] { 1, 2, 0, 1 }, p[3]);
        assertArrayEquals(new int[] { 2, 1, 0, -1 }, p[5]);
        assertArrayEquals(new int[] { 1 }, Utils.permutations(0)[0]);
    }
}
