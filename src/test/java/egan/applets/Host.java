package egan.applets;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Test helper that plays the applet host: it hands the applet a stub and context, puts it in a
 * (hidden) frame, and records what the applet asks of the context.
 */
class Host implements AppletStub, AppletContext {
    /**
     * Filled from name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    final Map<String, String> params = new HashMap<>();
    final URL codeBase;
    URL shownDocument;
    String status = "";
    final Applet applet;
    final Frame frame = new Frame();

    /** Hosts applet at w x h with the classes folder as code base; kv are name, value pairs. */
    Host(Applet applet, int w, int h, String... kv) throws Exception {
        // Code base and document base are both the classes folder, as under javaws.
        this(applet, w, h, new File("target/classes").toURI().toURL(), kv);
    }

    Host(Applet applet, int w, int h, URL codeBase, String... kv) throws Exception {
        this.applet = applet;
        this.codeBase = codeBase;
        for (int i = 0; i < kv.length; i += 2)
            params.put(kv[i], kv[i + 1]);
        frame.setLayout(null);
        frame.add(applet);
        // addNotify gives the applet a peer, so createImage works while the frame is never shown.
        frame.addNotify();
        applet.setBounds(0, 0, w, h);
        // Hidden, so that no repaint reaches update behind the tests' backs.
        applet.setVisible(false);
        applet.setStub(this);
        // init then start, in the order a browser uses.
        applet.init();
        applet.start();
        // run() registers the listeners; the tests then drive update themselves.
        for (int i = 0; i < 200 && applet.getMouseListeners().length == 0; i++)
            Thread.sleep(10);
        // With the applet stopped, update runs only when the tests call it.
        applet.stop();
    }

    /** One update of the applet into a fresh image, as the host's paint would do. */
    BufferedImage paint() {
        // A new TYPE_INT_RGB image starts black, so nothing carries over from the last paint.
        BufferedImage img = new BufferedImage(applet.getWidth(), applet.getHeight(), BufferedImage.TYPE_INT_RGB);
        paint(img);
        return img;
    }

    void paint(BufferedImage img) {
        java.awt.Graphics g = img.getGraphics();
        // update, not paint, so the applet's own update path runs.
        applet.update(g);
        g.dispose();
    }

    void press(int x, int y, int modifiers) {
        // A single press of button 1.
        MouseEvent e = new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, 0, modifiers, x, y, 1, false,
                MouseEvent.BUTTON1);
        for (MouseListener l : applet.getMouseListeners())
            l.mousePressed(e);
    }

    void enter() {
        MouseEvent e = new MouseEvent(applet, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false);
        for (MouseListener l : applet.getMouseListeners())
            l.mouseEntered(e);
    }

    void key(int code) {
        KeyEvent e = new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
        for (KeyListener l : applet.getKeyListeners())
            l.keyPressed(e);
    }

    void dispose() {
        frame.dispose();
    }

    /** How many pixels of img are within 40 of c in every channel. */
    static int count(BufferedImage img, Color c) {
        // The tolerance of 40 lets antialiased and shaded pixels count as near c.
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++) {
                Color p = new Color(img.getRGB(x, y));
                if (Math.abs(p.getRed() - c.getRed()) <= 40 && Math.abs(p.getGreen() - c.getGreen()) <= 40
                        && Math.abs(p.getBlue() - c.getBlue()) <= 40)
                    n++;
            }
        return n;
    }

    /** How many distinct colours img holds. */
    static int colours(BufferedImage img) {
        java.util.Set<Integer> set = new java.util.HashSet<>();
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                set.add(img.getRGB(x, y));
        return set.size();
    }

    /** How many pixels differ between a and b. */
    static int diff(BufferedImage a, BufferedImage b) {
        int n = 0;
        for (int x = 0; x < a.getWidth(); x++)
            for (int y = 0; y < a.getHeight(); y++)
                if (a.getRGB(x, y) != b.getRGB(x, y))
                    n++;
        return n;
    }

    // AppletStub
    public boolean isActive() { return true; }
    /**
     * The document base is the code base.
     */
    public URL getDocumentBase() { return codeBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    /** As javaws does: the image has finished loading, or failed to, when it is handed over. */
    public Image getImage(URL url) { return new javax.swing.ImageIcon(url).getImage(); }
    public Applet getApplet(String name) { return null; }
    /**
     * The host holds just this one applet.
     */
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
    /**
     * Only the last URL is kept; the target is ignored.
     */
    public void showDocument(URL url) { shownDocument = url; }
    public void showDocument(URL url, String target) { shownDocument = url; }
    /**
     * The applet's last status text, empty until it sets one.
     */
    public void showStatus(String s) { status = s; }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
