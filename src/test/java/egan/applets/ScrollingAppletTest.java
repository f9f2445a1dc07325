/*
 * Tests a scrolling de Bruijn rhombus-tiling applet by painting it in a `Host` at 200 × 150 and
 * driving it with clicks and keys. The tests read the applet's fields (`take`, `lowY`,
 * `mainParameter`, `n1`, `n2`, `scrolling`, `childApplet`, `keyTarget`) after each event. Painted
 * frames are compared pixel by pixel. The last test opens and closes a full-screen copy, then
 * checks that keys reach the applet once each, including after a stop and start.
 */
package egan.applets;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class ScrollingAppletTest {

    /**
     * Resets `lastPaint` to 0 before every paint, so each test frame starts from the same value of
     * that field.
     */
    static BufferedImage frame(Host host) {
        ((ScrollingApplet) host.applet).lastPaint = 0;
        return host.paint();
    }

    @Test
    public void deBruijnScrollsARhombusTilingAndClicksPickTheGridCount() throws Exception {
        deBruijn db = new deBruijn();
        Host host = new Host(db, 200, 150);
        BufferedImage first = frame(host);
        int n = db.mainParameter;
        assertTrue(n >= 4 && n <= 12);
        assertTrue("coloured rhombi with black edges", Host.colours(first) > 50);
        assertTrue(Host.count(first, Color.black) > 100);
        BufferedImage next = frame(host);
        // two rows a frame
        assertEquals(4, db.take);
        // The pixel at row 50 of the first frame shows up at row 48 of the next one, so the
        // picture has moved up two pixels between frames.
        assertEquals(first.getRGB(100, 50), next.getRGB(100, 48));

        host.enter();
        assertEquals("n=" + n + " (click for " + db.n1 + ", SHIFT-click for " + db.n2 + ", CTRL-click for " + n + ")",
                host.status);
        // `n1` and `n2` are copied here because they are recomputed from the new count after each
        // click.
        int n1 = db.n1, n2 = db.n2;
        host.press(10, 10, 0);
        assertEquals(n1, db.mainParameter);
        frame(host);
        assertEquals("the status follows the new count", "n=" + n1, host.status.substring(0, host.status.indexOf(' ')));
        // A plain click moved the count from `n` to `n1`, one step up with wrap, so a SHIFT-click
        // steps it back down to `n`.
        host.press(10, 10, InputEvent.SHIFT_DOWN_MASK);
        assertEquals(n, db.mainParameter);
        frame(host);
        host.press(10, 10, InputEvent.SHIFT_DOWN_MASK);
        assertEquals(n2 == n ? n : db.n2, db.mainParameter);
        int same = db.mainParameter;
        // A CTRL-click keeps the count but sets `redraw`, so the next frame is a fresh tiling that
        // differs from the first in more than 1000 pixels.
        host.press(10, 10, InputEvent.CTRL_DOWN_MASK);
        assertEquals(same, db.mainParameter);
        assertTrue(db.redraw);
        assertTrue(Host.diff(first, frame(host)) > 1000);
        host.dispose();
    }

    @Test
    public void gridCountsWrapWithinFourToTwelve() throws Exception {
        deBruijn db = new deBruijn();
        // `n1` is the next count up and `n2` the next down, wrapping within 4..12: from 12 they
        // are 4 and 11, and from 4 they are 5 and 12.
        db.setup(1, 12);
        assertEquals(4, db.n1);
        assertEquals(11, db.n2);
        db.setup(1, 4);
        assertEquals(5, db.n1);
        assertEquals(12, db.n2);
        db.mainParameter = -1;
        db.setup(7, -1);
        assertTrue(db.mainParameter >= 4 && db.mainParameter <= 12);
    }

    @Test
    public void keysPauseAndScrollAndWOpensAFullScreenCopyThatCCloses() throws Exception {
        deBruijn db = new deBruijn();
        Host host = new Host(db, 200, 150);
        frame(host);
        host.key(KeyEvent.VK_SPACE);
        assertFalse(db.scrolling);
        frame(host);
        assertEquals("paused", 2, db.take);
        // Each arrow moves `take` by 15, so 2 + 15 = 17, then 17 − 3 × 15 = −28.
        host.key(KeyEvent.VK_DOWN);
        assertEquals(17, db.take);
        host.key(KeyEvent.VK_UP);
        host.key(KeyEvent.VK_UP);
        host.key(KeyEvent.VK_UP);
        assertEquals(-28, db.take);
        frame(host);
        assertEquals("scrolling back draws the rows above", -28, db.lowY);
        assertEquals(0, db.take);
        host.key(KeyEvent.VK_PAGE_DOWN);
        host.key(KeyEvent.VK_PAGE_DOWN);
        frame(host);
        assertEquals("past the buffer the rows below are drawn", 272, db.lowY);
        host.key(KeyEvent.VK_PAGE_UP);
        // `PAGE_UP` sets `take` to −150, the host's height.
        assertEquals(-150, db.take);
        host.key(KeyEvent.VK_SPACE);
        assertTrue(db.scrolling);

        host.key(KeyEvent.VK_W);
        ScrollingApplet copy = db.childApplet;
        assertNotNull(copy);
        assertTrue(copy.appletFrame.isVisible());
        // The copy's width matches its screen's bounds, and `keyTarget` now sends keys to the copy
        // instead of the applet.
        assertEquals(copy.getGraphicsConfiguration().getBounds().width, copy.getWidth());
        assertEquals(db.mainParameter, copy.mainParameter);
        assertSame(copy, db.keyTarget);
        host.key(KeyEvent.VK_SPACE);
        assertFalse("keys go to the copy", copy.scrolling);
        host.key(KeyEvent.VK_C);
        assertNull(db.childApplet);
        assertFalse(copy.appletFrame.isDisplayable());
        assertSame(db, db.keyTarget);

        // Back in the applet, each key acts once.
        for (int i = 0; i < 200 && db.getMouseListeners().length == 0; i++)
            Thread.sleep(10);
        // Reading `take` only after `stop()` means the 15 added below comes from the one key
        // press.
        db.stop();
        int take = db.take;
        host.key(KeyEvent.VK_DOWN);
        assertEquals(take + 15, db.take);

        // So does it after the host stops and starts it, as when the page is left and revisited.
        db.start();
        Thread.sleep(100);
        db.stop();
        host.key(KeyEvent.VK_DOWN);
        assertEquals(take + 30, db.take);
        host.dispose();
    }
}
