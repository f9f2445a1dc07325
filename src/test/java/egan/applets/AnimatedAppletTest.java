/*
 * Drives the animated applets through Host one frame at a time and judges their pictures with
 * Host's pixel counts. The tests check that frames differ while the applet is drawing, that
 * drawing stops once every cached frame is filled, that later frames replay the cache, and that a
 * click restarts drawing. The frame helper clears lastPaint before each update, and
 * updatesCloserThanTheStepAreSkipped checks what happens without that reset.
 */
package egan.applets;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class AnimatedAppletTest {

    /**
     * Clearing lastPaint makes the update look long overdue, so each call is expected to draw a
     * new frame; a paint straight after one without the reset does not advance frameCount.
     */
    static BufferedImage frame(Host host) {
        ((AnimatedApplet) host.applet).lastPaint = 0;
        return host.paint();
    }

    @Test
    public void cogsAnimates35FramesThenReplaysThemAndAClickRestartsAroundIt() throws Exception {
        Cogs cogs = new Cogs();
        Host host = new Host(cogs, 200, 150);
        assertEquals(35, cogs.nframes);
        BufferedImage first = frame(host);
        assertTrue("gears in colour", Host.colours(first) > 10);
        BufferedImage second = frame(host);
        assertTrue("the gears turn", Host.diff(first, second) > 500);
        for (int i = 2; i < 35; i++)
            frame(host);
        assertTrue(cogs.redraw);
        frame(host);  // frame 35 finds slot 0 drawn and ends the drawing
        assertFalse(cogs.redraw);
        // Counting from 0, this is paint 36, which falls on cache slot 1 of 35, the same slot as
        // the second frame, so the two images must match pixel for pixel.
        assertEquals("cached frames are replayed", 0, Host.diff(second, frame(host)));

        // The press at 30, 20 is expected to record the point and restart drawing, so the next
        // frame must differ from the very first.
        host.enter();
        assertEquals("Click to redraw", host.status);
        host.press(30, 20, 0);
        assertTrue(cogs.redraw);
        assertEquals(30, cogs.pointX);
        assertTrue(Host.diff(first, frame(host)) > 500);
        host.dispose();
    }

    @Test
    public void updatesCloserThanTheStepAreSkipped() throws Exception {
        Cogs cogs = new Cogs();
        Host host = new Host(cogs, 100, 80);
        frame(host);
        // This second paint comes within the applet's step of the first, so frameCount must stay
        // at 1.
        host.paint();
        assertEquals(1, cogs.frameCount);
        host.dispose();
    }

    @Test
    public void schildDrawsAStarFieldOverRipplingTetrahedraAndCachesItsFrames() throws Exception {
        Schild schild = new Schild();
        Host host = new Host(schild, 240, 180);
        BufferedImage first = frame(host);
        BufferedImage sky = first.getSubimage(0, 0, 240, 40);
        // Stars are every pixel of the top 40 rows not near black: more than 2000 of the 240 * 40
        // = 9600 must be lit.
        int stars = 240 * 40 - Host.count(sky, Color.black);
        assertTrue("stars at the top: " + stars, stars > 2000);
        assertTrue("blue tetrahedra", Host.count(first, Color.blue) > 500);
        BufferedImage second = frame(host);
        assertTrue("the lattice ripples", Host.diff(first, second) > 100);
        // Nineteen frames have been drawn after this loop; the next one, index 19, must equal
        // index 1, so Schild's frames repeat every 18.
        for (int i = 2; i < 19; i++)
            frame(host);
        assertFalse(schild.redraw);
        assertFalse("no redraw on a click", schild.canRedraw);
        assertEquals(0, Host.diff(second, frame(host)));
        host.dispose();
    }

    /** Teranesia's 200 x 150 frame: blue sky with clouds above, the sea below. */
    static void assertSkyCloudsAndSea(BufferedImage frame) {
        BufferedImage sky = frame.getSubimage(0, 0, 200, 75);
        BufferedImage sea = frame.getSubimage(0, 75, 200, 75);
        assertTrue("blue sky", Host.count(sky, new Color(0, 0, 255)) > 500);
        assertTrue("white and grey clouds", Host.count(sky, Color.white) + Host.count(sky, new Color(204, 204, 204)) > 200);
        assertTrue("sea", Host.count(sea, new Color(0, 51, 204)) + Host.count(sea, new Color(0, 0, 153)) > 3000);
    }

    @Test
    public void teranesiaDrawsSkyCloudsSeaAndThreeSwarms() throws Exception {
        Teranesia ter = new Teranesia();
        Host host = new Host(ter, 200, 150);
        BufferedImage first = frame(host);
        assertSkyCloudsAndSea(first);
        // each wing keeps its own scatter factor while the depth sort reorders the wings
        java.util.Map<String, Double> scatter = new java.util.HashMap<>();
        for (int n = 0; ter.pos[n][4] != 0; n++)
            scatter.put(ter.pos[n][8] + "," + ter.pos[n][9], ter.pos[n][7]);
        BufferedImage shimmer = frame(host);
        assertTrue(Host.diff(first.getSubimage(0, 75, 200, 75), shimmer.getSubimage(0, 75, 200, 75)) > 100);
        for (int n = 0; ter.pos[n][4] != 0; n++)
            assertEquals(Math.exp(-2.7 / 18) * scatter.get(ter.pos[n][8] + "," + ter.pos[n][9]), ter.pos[n][7], 1e-12);
        for (int i = 2; i < 54; i++)
            frame(host);
        // Fifty-four frames in all: a quotient of 2 places the last frame in the third swarm.
        assertEquals(2, (int) ((ter.frameCount - 1) / ter.nframes));
        assertFalse("drawing stops after the third swarm", ter.redraw);
        host.dispose();
    }

    @Test
    public void teranesiaFirstPaintedSmallDrawsAtItsFinalSize() throws Exception {
        // as javaws may do: one paint before the applet gets its size
        Teranesia ter = new Teranesia();
        Host host = new Host(ter, 10, 10);
        frame(host);
        // The first frame was drawn at 10 x 10; after setSize the very next frame must already
        // show sky and sea across 200 x 150.
        ter.setSize(200, 150);
        assertSkyCloudsAndSea(frame(host));
        host.dispose();
    }
}
