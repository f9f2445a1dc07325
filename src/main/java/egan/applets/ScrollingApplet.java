/*
 * Animates a vertically scrolling picture by keeping an off-screen image twice the component's
 * height and showing a window of it shifted up by take, which grows by 2 on each paint while
 * scrolling. A low-priority thread asks for a repaint about every tStep milliseconds. update
 * either redraws the whole buffer, or, once take leaves the range 0 to h, shifts the kept rows
 * with copyArea and has drawStrip fill only the exposed strip, moving lowY by the same amount. Key
 * and mouse handlers change take, redraw, scrolling and mainParameter. A full-screen copy is a
 * second instance, and this one's thread is paused while the copy is open.
 */
package egan.applets;

import egan.graphics.GraphicsUtils;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Scrolls a picture held in an off-screen buffer twice the visible height. Subclasses draw
 * horizontal strips of it through drawStrip. The W key opens a full-screen copy in an
 * undecorated frame, and C or Escape closes it.
 */
public abstract class ScrollingApplet extends Applet implements Runnable, WindowListener, KeyListener, MouseListener {
    /**
     * Starts at -1, is given to a framed copy's setup, appears in the status text, and is set to
     * n1 or n2 by a click.
     */
    int mainParameter = -1;
    int n1, n2;
    boolean mouseIN;
    boolean scrolling = true;
    boolean redraw = true;
    boolean thisIsFramedApplet = false;
    boolean thereIsFramedApplet = false;
    /**
     * Keys change take and scrolling on this instance; it points at childApplet while a framed
     * copy is open, since that copy's key events arrive at the parent's listener.
     */
    ScrollingApplet keyTarget = this;
    ScrollingApplet childApplet = null;
    ScrollingApplet parentApplet = null;
    Frame appletFrame = null;
    Image buffer;
    Graphics bufferGraphics;
    int bufferWidth, bufferHeight;
    int take; // number of lines to "unscroll" from lowY
    long lowY = 0; // low level of buffered image
    long thisSeed;
    long tStep = 100, lastPaint;
    /**
     * Volatile so that stop's null is seen by the loop in run, which ends once this no longer
     * equals the running thread.
     */
    private volatile Thread thread;

    void setTimeStep(long ts) {
        tStep = ts;
    }

    @Override
    public void run() {
        // A framed copy gets no key listener of its own; createFramedApplet registers the parent
        // as the copy's key listener.
        if (!thisIsFramedApplet) {
            // Removing first keeps a single registration each time start runs run again.
            removeKeyListener(this);
            addKeyListener(this);
        }
        removeMouseListener(this);
        addMouseListener(this);
        Thread thisThread = Thread.currentThread();
        while (thread == thisThread) {
            long t = System.currentTimeMillis();
            synchronized (this) {
                // t < lastPaint catches the clock going backwards, so painting resumes instead of
                // stalling.
                if (t - lastPaint > tStep || t < lastPaint) {
                    repaint();
                }
            }
            try {
                Thread.sleep(tStep / 2);
            } catch (Exception ignored) {
                break;
            }
        }
    }

    @Override
    public void start() {
        thread = new Thread(this);
        thread.start();
        thread.setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    public void stop() {
        // The thread is not interrupted; the loop exits at its next check after the sleep.
        thread = null;
    }

    @Override
    public void paint(Graphics g) {
        update(g);
    }

    @Override
    public synchronized void update(Graphics g) {
        long t = System.currentTimeMillis();
        // The same test as in run, so paint calls that arrive within tStep of the last paint draw
        // nothing.
        if (t - lastPaint > tStep || t < lastPaint) {
            lastPaint = t;
            int w = getSize().width;
            int h = getSize().height;
            // A buffer of 2h rows lets the visible window slide down by up to h rows before the
            // buffer must be refilled.
            int bufH = 2 * h;
            int halfBufH = bufH / 2;

            // The whole buffer is rebuilt when a redraw is requested, on the first paint, or after
            // a resize.
            if (redraw || buffer == null || bufferWidth != w || bufferHeight != bufH) {
                if (bufferGraphics != null) {
                    bufferGraphics.dispose();
                }
                buffer = createImage(w, bufH);
                bufferGraphics = buffer.getGraphics();
                bufferWidth = w;
                bufferHeight = bufH;
                // yOffset is lowY plus the buffer row at the centre of the strip being drawn; here
                // the strip is the whole buffer.
                drawStrip(bufferGraphics, w, 0, bufH, lowY + halfBufH, redraw);
                redraw = false;
                take = 0;
            } else {
                // With h=300 (bufH=600) and take=300: lowY grows by 300, rows 300..599 move to the
                // top, and drawStrip fills rows 300..600 with yOffset lowY+(1200-300)/2 =
                // lowY+450, the new strip's centre row.
                if (take + h >= bufH) { // show top half only of buffered img
                    lowY += take;
                    bufferGraphics.copyArea(0, take, w, bufH - take, 0, -take);
                    drawStrip(bufferGraphics, w, bufH - take, bufH, lowY + (2 * bufH - take) / 2, false);
                    System.gc();
                    take = 0;
                } else if (take < 0) { // show bottom half only of buffered img
                    lowY += take;
                    bufferGraphics.copyArea(0, 0, w, bufH + take, 0, -take);
                    drawStrip(bufferGraphics, w, 0, -take, lowY + -take / 2, false);
                    System.gc();
                    take = 0;
                }
            }
            // Drawing at -take puts buffer rows take to take+h on screen.
            g.drawImage(buffer, 0, -take, null);
            maybeShowStatus(g);
            if (scrolling) {
                take += 2;
            }
        }
    }

    void identifyFocus(Graphics g) {
        Component compFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        int w = getSize().width;
        int h = getSize().height;
        g.setColor(Color.white);
        g.fillRect(0, h / 2 - 20, w, 40);
        g.setColor(Color.black);
        g.drawString("" + compFocusOwner, 5, h / 2);
    }

    abstract ScrollingApplet getNewApplet();

    abstract void setup(long seed, int param);

    abstract void drawStrip(Graphics g, int w, int top, int bottom, long yOffset, boolean newImage);

    String statusString = "";

    @Override
    public void showStatus(String s) {
        // A framed copy shows its status in the frame title, through maybeShowStatus, instead of
        // calling the applet status.
        if (!thisIsFramedApplet) {
            super.showStatus(s);
        }
        statusString = s;
    }

    void maybeShowStatus(Graphics g) {
        if (statusString.length() != 0) {
            if (thisIsFramedApplet) {
                appletFrame.setTitle(statusString);
            } else {
                GraphicsUtils.showStatus(statusString, g, this);
            }
        }
    }

    void createFramedApplet() {
        if (thereIsFramedApplet) {
            return;
        }
        // The copy fills the bounds of the screen that this applet is shown on.
        Rectangle bounds = getGraphicsConfiguration().getBounds();
        int w = (int) bounds.getWidth();
        int h = (int) bounds.getHeight();
        childApplet = getNewApplet();
        childApplet.parentApplet = this;
        childApplet.setSize(new Dimension(w, h));
        childApplet.addKeyListener(this);
        keyTarget = childApplet;
        childApplet.thisIsFramedApplet = true;
        childApplet.thereIsFramedApplet = true;
        thereIsFramedApplet = true;
        appletFrame = new Frame();
        appletFrame.addWindowListener(this);
        appletFrame.addKeyListener(this);
        appletFrame.setUndecorated(true);
        appletFrame.setResizable(true);
        appletFrame.add("Center", childApplet);
        appletFrame.setSize(w, h);
        childApplet.appletFrame = appletFrame;
        childApplet.init();
        childApplet.setup(thisSeed, mainParameter);
        // Clearing redraw here means the copy's first full draw happens only because its buffer is
        // still null, and that draw gets newImage false.
        childApplet.redraw = false;
        childApplet.scrolling = scrolling;
        appletFrame.setVisible(true);
        // Aligns the picture row at the centre of this view with the copy's centre row; lowY=1000,
        // take=40, h=300 and a copy height of 1080 give 1000+40+150-540=650.
        childApplet.lowY = lowY + take + getSize().height / 2 - childApplet.getSize().height / 2;
        childApplet.start();
        // Sets the hint text at once, so the frame title shows it on the copy's first paint.
        childApplet.mouseEntered(null);
        // This applet's thread stays stopped until destroyFramedApplet calls start.
        stop();
    }

    void destroyFramedApplet() {
        // A call with no copy open does nothing.
        if (thereIsFramedApplet && childApplet != null) {
            appletFrame.setVisible(false);
            childApplet.stop();
            childApplet.destroy();
            appletFrame.dispose();
            childApplet = null;
            appletFrame = null;
            thereIsFramedApplet = false;
            // start() runs run() again, which adds both listeners back.
            removeKeyListener(this);
            removeMouseListener(this);
            keyTarget = this;
            start();
        }
    }

    synchronized void swapScrolling() {
        scrolling = !scrolling;
    }

// WINDOW LISTENER
    @Override
    public void windowClosing(WindowEvent e) {
        destroyFramedApplet();
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

// KEY LISTENER
    @Override
    public synchronized void keyPressed(KeyEvent e) {
        int kc = e.getKeyCode();
        if (kc == KeyEvent.VK_W) {
            createFramedApplet();
        } else if (kc == KeyEvent.VK_C || kc == KeyEvent.VK_ESCAPE) {
            destroyFramedApplet();
        } else if (kc == KeyEvent.VK_SPACE) {
            keyTarget.swapScrolling();
        } else if (kc == KeyEvent.VK_PAGE_UP) {
            // Page keys move by one target height and the arrow keys by a tenth of it; the
            // target's next paint refills the exposed strip once take leaves 0..h.
            keyTarget.take -= keyTarget.getSize().height;
        } else if (kc == KeyEvent.VK_PAGE_DOWN) {
            keyTarget.take += keyTarget.getSize().height;
        } else if (kc == KeyEvent.VK_UP || kc == KeyEvent.VK_KP_UP) {
            keyTarget.take -= keyTarget.getSize().height / 10;
        } else if (kc == KeyEvent.VK_DOWN || kc == KeyEvent.VK_KP_DOWN) {
            keyTarget.take += keyTarget.getSize().height / 10;
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

// MOUSE LISTENER
    @Override
    public synchronized void mouseEntered(MouseEvent e) {
        mouseIN = true;
        showStatus("n=" + mainParameter + " (click for " + n1 + ", SHIFT-click for " + n2 + ", CTRL-click for " + mainParameter + ")");
    }

    @Override
    public synchronized void mouseExited(MouseEvent e) {
        mouseIN = false;
        showStatus("");
    }

    @Override
    public synchronized void mousePressed(MouseEvent e) {
        // A right-button press in a framed copy closes that copy through its parent.
        if ((e.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) != 0) {
            if (thisIsFramedApplet && parentApplet != null) {
                parentApplet.destroyFramedApplet();
            }
        } else {
            boolean shift = e.isShiftDown();
            boolean ctrl = e.isControlDown();
            // Shift and Ctrl together only refresh the status; Ctrl alone restarts from lowY 0
            // with the current mainParameter, a plain click uses n1 and Shift uses n2.
            if (!shift || !ctrl) { // plain, or shift, or ctrl  CLICK
                redraw = true;
                lowY = 0;
                if (!ctrl) {
                    mainParameter = shift ? n2 : n1;
                }
            }
        }
        // Refreshes the status text so that it shows the new parameter.
        mouseEntered(null);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }
}
