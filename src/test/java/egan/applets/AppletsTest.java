/*
 * Checks the other applets through Host: each test builds an applet at a fixed size, calls update
 * into images, feeds mouse events straight to its listeners, and reads what the applet passed to
 * Host's context, such as status text and shown documents, or left in its own fields. Pictures are
 * judged by counting pixels near a colour, distinct colours or changed pixels, because exact
 * images depend on random choices.
 */
package egan.applets;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import org.junit.Test;

public class AppletsTest {

    @Test
    public void diasporaDrawsTrailsAndLinkedPointsAndOpensItsLink() throws Exception {
        Diaspora d = new Diaspora();
        // the Link that jnlp/Diaspora.jnlp gives, under javaws's document base target/classes/
        String jnlp = new String(java.nio.file.Files.readAllBytes(new File("jnlp/Diaspora.jnlp").toPath()));
        // The whole file is one string, so (?s) lets .* cross line breaks and only the value of
        // the param named Link is kept.
        String given = jnlp.replaceAll("(?s).*name=\"Link\" value=\"([^\"]*)\".*", "$1");
        Host host = new Host(d, 200, 150, "Link", given);
        BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        // All twenty updates draw into the same image, so whatever earlier frames left is kept
        // unless the applet paints over it.
        for (int i = 0; i < 20; i++)
            host.paint(img);
        assertTrue("white links between the points", Host.count(img, Color.white) > 100);
        // Black covers 0 to 40 and white 215 to 255 in each channel, so no pixel counts as both,
        // and everything else is taken as trail.
        int trails = 200 * 150 - Host.count(img, Color.black) - Host.count(img, Color.white);
        assertTrue("coloured star trails", trails > 20);

        // The link is resolved against the code base target/classes, and the test expects it to
        // name README.md in the working directory.
        URL link = new URL(host.codeBase, given);
        assertEquals(new File("README.md").toURI(), link.toURI());
        host.enter();
        assertEquals(link.toString(), host.status);
        host.press(10, 10, 0);
        assertEquals(link, host.shownDocument);
        host.dispose();
    }

    @Test
    public void diasporaWithoutALinkOpensNothing() throws Exception {
        Host host = new Host(new Diaspora(), 100, 80);
        // With no Link parameter, entering leaves the status at Host's initial empty string and a
        // press leaves shownDocument null.
        host.enter();
        host.press(10, 10, 0);
        assertNull(host.shownDocument);
        assertEquals("", host.status);
        host.dispose();
    }

    @Test
    public void incandescenceDrawsCurveTrailsWithBrightHeadsAndAClickRestarts() throws Exception {
        Incandescence inc = new Incandescence();
        Host host = new Host(inc, 200, 150);
        BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 15; i++)
            host.paint(img);
        // More than 1000 of the 30000 pixels must be away from white after fifteen accumulated
        // updates.
        int trails = 200 * 150 - Host.count(img, Color.white);
        assertTrue("coloured trails", trails > 1000);
        // the newest segment of each curve ends in a filled dot, solid where the 1-pixel lines are
        // not
        int heads = 0;
        // The scan skips the one-pixel border so every 3 x 3 neighbourhood stays inside the 200 x
        // 150 image; a non-white pixel whose nine neighbourhood pixels all share its exact colour
        // counts toward a head.
        for (int x = 1; x < 199; x++)
            for (int y = 1; y < 149; y++) {
                int c = img.getRGB(x, y), same = 0;
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++)
                        if (img.getRGB(x + dx, y + dy) == c)
                            same++;
                if (c != Color.white.getRGB() && same == 9)
                    heads++;
            }
        assertTrue("round heads", heads > 20);

        host.enter();
        assertEquals("Click to redraw", host.status);
        host.press(5, 5, 0);
        assertEquals(0, inc.frame);
        host.paint(img);
        // After the press resets frame to 0, one update must leave fewer non-white pixels than
        // fifteen accumulated frames did.
        assertTrue("the old trails are gone", 200 * 150 - Host.count(img, Color.white) < trails);
        host.dispose();
    }

    @Test
    public void diasporaAndIncandescenceGoOnAfterTheHostStopsAndStartsThem() throws Exception {
        for (java.applet.Applet a : new java.applet.Applet[] { new Diaspora(), new Incandescence() }) {
            Host host = new Host(a, 100, 80);
            // the stopped thread reaches its wait, then the new one reaches its own
            Thread.sleep(100);
            // Host's constructor has already called start and stop; this start must produce a
            // thread that blocks in a wait until a paint arrives.
            a.start();
            // The thread field is read through reflection with access forced on.
            java.lang.reflect.Field field = a.getClass().getDeclaredField("thread");
            field.setAccessible(true);
            Thread thread = (Thread) field.get(a);
            // Polls up to 200 times at 5 ms for the thread to reach WAITING.
            for (int i = 0; i < 200 && thread.getState() != Thread.State.WAITING; i++)
                Thread.sleep(5);
            // One paint must move the thread out of WAITING within 200 polls of at least 1 ms
            // each.
            host.paint();
            boolean woke = false;
            for (int i = 0; i < 200 && !woke; i++) {
                woke = thread.getState() != Thread.State.WAITING;
                Thread.sleep(1);
            }
            assertTrue(a.getClass().getSimpleName() + ": one paint wakes the new thread", woke);
            a.stop();
            host.paint();
            host.dispose();
        }
    }

    @Test
    public void latticeCyclesD4E8LeechOnClicksAndSaysWhichInTheStatus() throws Exception {
        Lattice lat = new Lattice();
        Host host = new Host(lat, 200, 150);
        host.enter();
        BufferedImage img = host.paint();
        assertTrue("the first packing is D4 or E8", lat.idim == 0 || lat.idim == 1);
        // idim indexes txtList, and the first packing is expected to be 0 or 1, never 2, with the
        // status naming it.
        assertEquals(lat.txtList[lat.idim] + " lattice packing; click for next", host.status);
        assertTrue("shaded spheres on white", 200 * 150 - Host.count(img, Color.white) > 3000);
        assertTrue(Host.colours(img) > 20);
        // lastPaintTime is cleared before each paint that must draw a new view, so the applet's
        // step is taken as passed.
        lat.lastPaintTime = 0;
        assertTrue("the view rotates", Host.diff(img, host.paint()) > 50);
        int first = lat.idim;
        for (int k = 1; k <= 3; k++) {
            host.press(5, 5, 0);
            lat.lastPaintTime = 0;
            img = host.paint();
            // Each press moves idim on by one modulo 3: from 1, three presses give 2, 0 and then 1
            // again.
            assertEquals((first + k) % 3, lat.idim);
            assertEquals(new String[] { "D4", "E8", "Leech" }[lat.idim] + " lattice packing; click for next", host.status);
            assertTrue(200 * 150 - Host.count(img, Color.white) > 3000);
        }
        host.dispose();
    }

    @Test
    public void nightScrollsAGreyLandscapeAndAClickRestarts() throws Exception {
        Night night = new Night();
        Host host = new Host(night, 200, 150);
        BufferedImage img = host.paint();
        int greys = Host.colours(img);
        assertTrue("shaded planes", greys > 20);
        BufferedImage before = img;
        for (int i = 0; i < 5; i++) {
            // pt is cleared before each paint so every update advances: the first paint plus five
            // more gives frame 6.
            night.pt = 0;
            img = host.paint();
        }
        assertEquals(6, night.frame);
        assertTrue("the landscape moves", Host.diff(before, img) > 1000);
        host.enter();
        assertEquals("Click to redraw", host.status);
        host.press(5, 5, 0);
        assertEquals(0, night.frame);
        night.pt = 0;
        assertTrue(Host.diff(img, host.paint()) > 1000);
        host.dispose();
    }

    @Test
    public void nightStartsAgainAtTheSizeTheHostGivesItLater() throws Exception {
        Night night = new Night();
        Host host = new Host(night, 10, 10);
        host.paint();
        // The first paint was at 10 x 10; after setSize the bottom-right 100 x 50 corner must hold
        // more than 20 distinct colours.
        night.setSize(200, 150);
        night.pt = 0;
        BufferedImage img = host.paint();
        assertTrue("shaded planes up to the far corner", Host.colours(img.getSubimage(100, 100, 100, 50)) > 20);
        night.pt = 0;
        assertTrue("the landscape moves", Host.diff(img, host.paint()) > 1000);
        host.dispose();
    }

    @Test
    public void nightDrawsOpenEyesWhereTheSkyShows() throws Exception {
        Night night = new Night();
        Host host = new Host(night, 200, 150);
        host.paint();
        BufferedImage img = null;
        int irises = 0;
        // Lifting every row far above the sky threshold makes the whole picture sky; a random
        // blink may shut the eyes, so a few frames are tried.
        for (int tries = 0; tries < 3 && irises < 100; tries++) {
            for (float[] row : night.accC)
                row[0] += 1000;
            // Each try uses its own frame, 100, 150 or 200, and clears blink; the two iris colours
            // are counted together.
            night.frame = 100 + 50 * tries;
            night.blink = 0;
            night.pt = 0;
            img = host.paint();
            irises = Host.count(img, new Color(0, 153, 102)) + Host.count(img, new Color(0, 0, 102));
        }
        assertTrue("irises: " + irises, irises > 100);
        assertTrue("the sky is black", Host.count(img, Color.black) > 10000);
        // one eye in each half
        assertTrue(Host.count(img.getSubimage(0, 0, 100, 150), new Color(0, 153, 102)) > 20);
        assertTrue(Host.count(img.getSubimage(100, 0, 100, 150), new Color(0, 153, 102)) > 20);
        host.dispose();
    }

    @Test
    public void textTypesInventedWordsALetterAFrameFromItsTable() throws Exception {
        Text text = new Text();
        Host host = new Host(text, 300, 60);
        BufferedImage img = host.paint();
        assertNotNull("the table loads from the code base", text.tfn);
        StringBuilder typed = new StringBuilder();
        // Each of 400 paints with lastUpdate cleared should type one more character, taken as the
        // one just before charPos.
        for (int i = 0; i < 400; i++) {
            text.lastUpdate = 0;
            img = host.paint();
            typed.append(text.buffer.charAt(text.charPos - 1));
        }
        assertTrue("letters typed one a frame: " + typed, typed.length() > 300);
        assertTrue("black text", Host.count(img, Color.black) > 100);
        assertTrue("antialiased", Host.colours(img) > 10);
        // The family must differ from Dialog, so a chosen family was applied.
        assertNotEquals("an installed family", "Dialog", text.font.getFamily());
        assertTrue("words start with a capital", Character.isUpperCase(typed.charAt(0)));
        assertTrue("full stops are followed by capitals: " + typed, typed.toString().matches("(?s).*\\.[A-Z].*"));
        // penY plus descent below 60 means the bottom of the current line fits inside the 60-pixel
        // height, so earlier lines have moved up.
        assertTrue("the lines scroll once the applet is full", text.penY + text.descent < 60);
        host.dispose();
    }

    @Test
    public void textWithoutItsTableStaysBlank() throws Exception {
        Text text = new Text();
        // The code base is target instead of target/classes, so the table is not found there; tfn
        // stays null and all 100 * 40 pixels stay white.
        Host host = new Host(text, 100, 40, new File("target").toURI().toURL());
        BufferedImage img = host.paint();
        text.lastUpdate = 0;
        img = host.paint();
        assertNull(text.tfn);
        assertEquals(100 * 40, Host.count(img, Color.white));
        host.dispose();
    }
}
