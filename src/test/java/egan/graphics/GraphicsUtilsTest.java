/*
 * Tests the pixel-sum disk painters and the web-palette colour helpers. The disks add into
 * `int[x][y][rgb]` arrays whose cells stay null until a disk touches them. The palette tests check
 * ordering and brightness only.
 */
package egan.graphics;

import static org.junit.Assert.*;

import java.awt.Color;
import java.util.Random;
import org.junit.Test;

public class GraphicsUtilsTest {

    @Test
    public void disksAddTheirColourIntoThePixelSums() {
        int[][][] rgb = new int[10][10][];
        // pure red at full brightness, centred in pixel (2, 2)
        GraphicsUtils.gaussianDisk(rgb, 2.5, 2.5, 1, 0f, 1f, 1f);
        assertArrayEquals(new int[] { 255, 0, 0 }, rgb[2][2]);
        // The neighbours get part of the weight, and pixel (6, 2) is out of reach, so its cell
        // stays null.
        assertTrue(rgb[3][2][0] > 0 && rgb[3][2][0] < 255);
        assertTrue("weight falls with distance", rgb[4][2][0] < rgb[3][2][0]);
        assertNull(rgb[6][2]);
        GraphicsUtils.gaussianDisk(rgb, 2.5, 2.5, 1, 0f, 1f, 1f);
        assertEquals("sums may pass 255", 510, rgb[2][2][0]);

        int[][][] u = new int[4][4][];
        // radius 1 about the corner of four pixels: each holds a quarter disk, weighted by the
        // share of its 4 x 4 sub-points inside
        GraphicsUtils.uniformDisk(u, 2, 2, 1, 0f, 0f, 1f, 4);
        int inside = 0;
        for (int a = 0; a < 4; a++)
            for (int b = 0; b < 4; b++) {
                double dx = (a + 0.5) / 4, dy = (b + 0.5) / 4;
                if (dx * dx + dy * dy <= 1)
                    inside++;
            }
        int grey = Math.round(255 * inside / 16f);
        assertArrayEquals(new int[] { grey, grey, grey }, u[2][2]);
        assertArrayEquals(u[2][2], u[1][1]);
        assertNull(u[0][0]);
        // pixels outside the array are skipped
        GraphicsUtils.uniformDisk(u, 0, 0, 2, 0.5f, 1f, 1f, 2);
        assertNotNull(u[0][0]);
    }

    @Test
    public void webPaletteAndRandomPalettes() {
        assertEquals(new Color(255, 255, 204), GraphicsUtils.HTMLcolour(214));
        assertEquals(new Color(0, 0, 255), GraphicsUtils.HTMLcolour(5));
        // The same seed gives the same colour.
        assertEquals(GraphicsUtils.randomHTMLcolour(new Random(9)), GraphicsUtils.randomHTMLcolour(new Random(9)));

        // Here `randomPalette` returns three palettes, each of five shades. Each shade's largest
        // channel rises along the row, and the first palette starts at black.
        Color[][] p = GraphicsUtils.randomPalette(3, 5, 0);
        assertEquals(3, p.length);
        assertEquals(Color.black, p[0][0]);
        for (Color[] shades : p)
            for (int j = 1; j < 5; j++)
                assertTrue(max(shades[j]) > max(shades[j - 1]));
        assertEquals(255, max(p[1][4]));
        // With third argument 50, the first shade's largest channel is within 1 of 127.
        assertEquals(127, max(GraphicsUtils.randomPalette(1, 3, 50)[0][0]), 1);
    }

    static int max(Color c) {
        return Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue()));
    }
}
