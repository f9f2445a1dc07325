package egan.applets;

import egan.graphics.GraphicsUtils;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Random;

/** Applet that produces a colorful abstract pattern, and whose
    pattern is completely redrawn when the user clicks the mouse. */
public abstract class PatternApplet extends Applet 
		implements Runnable, MouseListener {

    String statusString = "";
    private volatile Thread runner;
    Image buffer;
    boolean mouseIN = false;
    Graphics bufferGraphics;

    int pointX = -1, pointY;  // mouse click position

    int frame;  // number of current frame
    int ticks;  // number of ticks of the loop in run


    /**
     * Repainting goes through update so the whole surface is always drawn from the buffer or
     * redrawn, never cleared first.
     */
    public void paint(Graphics g) {
	update(g);
    }

    public synchronized void update(Graphics g) {

	int w1 = getSize().width;
	int h1 = getSize().height;

	if (buffer == null) {
	    buffer = createImage(w1,h1);
	    bufferGraphics = buffer.getGraphics();
	    frame = 0;
        }

	// Frame 0 means a new pattern is due; every later repaint only blits the buffer.
	if (frame++ == 0) {

	    Random rnd = new Random();
	    long seed = rnd.nextLong();

	    // A negative pointX means no click position, so a random point inside the applet is used.
	    if (pointX < 0) {
		pointX = (int)(w1*rnd.nextDouble());
		pointY = (int)(h1*rnd.nextDouble());
	    }

	    // The same seed is replayed for both passes, so the screen and the off-screen buffer get
	    // identical patterns.
	    for (int i = 0; i < 2; i++) {
		rnd.setSeed(seed);
		drawPattern((i == 0) ? g : bufferGraphics, 
					w1,h1, pointX, pointY, rnd, 0);
	    }

	    System.gc();
        }
        else {
	    g.drawImage(buffer, 0,0, null);
	    // Blitting the buffer erases the status overlay, so it is restored here.
	    if (mouseIN) mouseEntered(null);
	    if (statusString.length() != 0)
		GraphicsUtils.showStatus(statusString, g, this);
	}
    }

    public abstract void drawPattern( Graphics g, int w, int h, 
            		int x, int y, Random rnd, int frame);


    public void showStatus(String s) {
	super.showStatus(s);
        // Repainting only on a changed message avoids a repaint loop, since update itself calls
        // mouseEntered which calls showStatus.
        if (!s.equals(statusString)) {
	    statusString = s;
	    repaint();
	}
    }

    public void run() {

	removeMouseListener(this);
	addMouseListener(this);

	// This is the main animation loop:  just repeat the following
	// while runner is still the initially created thread...
        
	Thread t = Thread.currentThread();
	while (runner == t) {

	    try { Thread.sleep(500); } 
	    catch (Exception e) { break; }

	    // At two ticks a second, 120 ticks is about one minute; then a fresh random pattern is
	    // forced. The ticks are counted apart from frame, which update and clicks also change.
	    if (++ticks%120 == 0) {
		pointX = -1;
		pointY = frame = 0;
	    }

	    repaint();
	}
    }
           
    public void start() {
	runner = new Thread(this);
	runner.start();
    }

    public void stop() { 
	// Clearing runner ends the loop in run, which exits once it sees a different thread.
	runner = null;
    }

    public synchronized void mouseEntered(MouseEvent evt) {  
	mouseIN = true;
	showStatus("Click to redraw");
    }

    public synchronized void mouseExited(MouseEvent evt) { 
	mouseIN = false;
	showStatus("");
    }

    public synchronized void mousePressed(MouseEvent evt) {
	mouseIN = true;
	pointX = evt.getX();
        pointY = evt.getY();
	// Resetting frame makes the next update draw a new pattern around the click.
	frame = 0;
	repaint();
    }

    public void mouseReleased (MouseEvent evt) { }
    public void mouseClicked (MouseEvent evt) { }
}
