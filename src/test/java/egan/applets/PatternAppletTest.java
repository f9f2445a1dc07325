/*
 * Checks the pattern applets through Host: Braid draws shaded strands and a new braid around a
 * pressed point, the status text is painted into the picture once the pointer enters, and Maze's
 * second paint, drawn from the same seed, must match its first exactly before a press changes it.
 */
package egan.applets;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class PatternAppletTest {

    @Test
    public void braidDrawsShadedStrandsAndRedrawsAroundAClick() throws Exception {
        Braid braid = new Braid();
        Host host = new Host(braid, 200, 150);
        BufferedImage first = host.paint();
        assertTrue("strands drawn on the black ground", first.getWidth() * first.getHeight() - Host.count(first, Color.black) > 2000);
        assertTrue("shaded strands", Host.colours(first) > 20);

        host.press(60, 40, 0);
        assertEquals(60, braid.pointX);
        BufferedImage second = host.paint();
        assertTrue("a click draws a new braid", Host.diff(first, second) > 1000);
        host.dispose();
    }

    @Test
    public void statusTextIsDrawnInsideTheAppletWhenThePointerIsOver() throws Exception {
        Host host = new Host(new Braid(), 200, 150);
        host.paint();
        // plain comes from a second paint, taken before the pointer enters.
        BufferedImage plain = host.paint();
        host.enter();
        assertEquals("Click to redraw", host.status);
        BufferedImage shown = host.paint();
        // A white box with black text at the bottom left.
        BufferedImage box = shown.getSubimage(0, 130, 90, 20);
        assertTrue(Host.count(box, Color.white) > 100);
        assertTrue(Host.count(box, Color.black) > 20);
        assertTrue(Host.diff(plain.getSubimage(0, 130, 90, 20), box) > 100);
        host.dispose();
    }

    @Test
    public void mazeDrawsAGridWithThreeColouredPathsAndReplaysItsSeedForTheBuffer() throws Exception {
        Maze maze = new Maze();
        Host host = new Host(maze, 160, 160);
        BufferedImage screen = host.paint();
        // 16 x 16 grey cells of 10 pixels on black
        assertEquals(Color.gray.getRGB(), screen.getRGB(5, 5) | 0xff000000);
        int paths = screen.getWidth() * screen.getHeight() - Host.count(screen, Color.black) - Host.count(screen, Color.gray);
        assertTrue("coloured paths", paths > 500);
        // The second paint shows the buffer, drawn with the same seed: the same picture.
        BufferedImage buffer = host.paint();
        assertEquals(0, Host.diff(screen, buffer));

        // A press must make the next paint differ from the first picture.
        host.press(10, 10, 0);
        BufferedImage redrawn = host.paint();
        assertTrue(Host.diff(screen, redrawn) > 0);
        host.dispose();
    }
}
