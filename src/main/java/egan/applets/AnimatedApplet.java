package egan.applets;

import egan.graphics.BgTiler;
import egan.graphics.GraphicsUtils;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public abstract class AnimatedApplet extends Applet 
		implements Runnable, MouseListener {

	String statusString = "";
	boolean mouseIN = false;

	/**
	 * The field initializer calls setNFrames so frameA and frameHA are set before any frame is
	 * drawn.
	 */
	int nframes = setNFrames(18);
	double frameA, frameHA;

	private volatile Thread runner;

	static final long tStep = 100;  // minimum time between frames

	int pointX = -1, pointY;  // mouse click position

	long frameCount = 0;
	long lastPaint = 0;
	boolean redraw = true;
	boolean canRedraw = true;

	Image frames[];

	BgTiler bgTiler = null;

	public void paint(Graphics g) {
		update(g);
	}

	public synchronized void update(Graphics g) {

		long thisPaint = System.currentTimeMillis();
		// Paints closer than tStep apart are skipped; a clock that went backwards also forces a
		// paint.
		if (thisPaint - lastPaint > tStep || thisPaint < lastPaint) {
			lastPaint = thisPaint;

			// A host may paint before the applet has its final size: once the size differs from
			// the images held, start again as a click does, with a background at the new size.
			if (frames != null && frames[0] != null
					&& (frames[0].getWidth(null) != getSize().width
						|| frames[0].getHeight(null) != getSize().height)) {
				frameCount = 0;
				frames = null;
				redraw = true;
				bgTiler = null;
			}

			// frameCount keeps rising while frames cycle through 0..nframes-1, so each image slot
			// is reused.
			int frameNum = (int )(frameCount++ % nframes);

			// The collector runs on frames 1, 101, 201 and so on.
			if (frameCount % 100 == 1) System.gc();

			if (frames == null)
				frames = new Image[nframes];

			if (redraw) {

				int w1 = getSize().width;
				int h1 = getSize().height;

				if (pointX < 0) {
					pointX = (int )(w1 * Math.random());
					pointY = (int )(h1 * Math.random());
				}

				if (bgTiler == null)
					bgTiler = new BgTiler(this, w1, h1);

				// A slot gets a fresh image with the tiled background only the first time it is
				// used after a reset.
				boolean needNewImage = (frames[frameNum] == null);
				if (needNewImage)
					frames[frameNum] = createImage(w1,h1);

				Graphics gi = frames[frameNum].getGraphics();
				boolean solid = false;
				if (needNewImage) solid = bgTiler.tile(gi);

				// Once drawFrame returns false, the cached images are shown in turn without
				// further drawing.
				redraw = drawFrame(gi, w1, h1, pointX, pointY, 
							frameNum, needNewImage, solid, 0, 1);
				gi.dispose();
			}

			g.drawImage(frames[frameNum], 0,0, null);
			if (mouseIN) mouseEntered(null);
			if (statusString.length() != 0)
				GraphicsUtils.showStatus(statusString, g, this);
		}
	}

	public abstract boolean drawFrame( Graphics g, int w, int h, 
			int x, int y, int frame, boolean redraw, boolean solid,
			int level, int turns);
	/*
	g        Graphics object on which to draw image
	w, h     width and height of image
	x, y     mouse click position
	frame    number of current frame to draw 
	redraw   true if the image for this frame was just created
	solid    result of tiling the background onto a newly created image
	level    0; Cogs passes each inner gear's depth
	turns    1; Cogs passes each inner gear's turn, in multiples of the frame's angle
	return   true if the frames should go on being drawn
	*/


	public void run() {

		removeMouseListener(this);
		addMouseListener(this);

		// This is the main animation loop:  just repeat the following
		// while runner is still the initially created thread...

		Thread t = Thread.currentThread();
		while (runner == t) {
			long curTime = System.currentTimeMillis();
			synchronized (this) {
				// Only asks for a repaint when update would act on it, using the same timing test
				// under the same lock.
				if (curTime - lastPaint > tStep || curTime < lastPaint) {
					repaint();
				}
			}
			try { Thread.sleep(55); } 
			catch (Exception e) { break; }
		}
	}

	public void start() {
		runner = new Thread(this);
		runner.start();
		runner.setPriority(Thread.MIN_PRIORITY);
	}

	public void stop() { 
		runner = null;
	}

	public void showStatus(String s) {
		super.showStatus(s);
		statusString = s;
	}

	public synchronized void mouseEntered(MouseEvent evt) {  
		mouseIN = true;
		if (canRedraw) showStatus("Click to redraw");
	}

	public synchronized void mouseExited(MouseEvent evt) { 
		mouseIN = false;
		if (canRedraw) showStatus("");
	}

	public synchronized void mousePressed(MouseEvent evt) {
		mouseIN = true;
		if (canRedraw) {
			pointX = evt.getX();
			pointY = evt.getY();
			frameCount = 0;
			redraw = true;
			// Dropping the cached images makes every slot be recreated and redrawn around the new
			// click.
			frames = null;
			repaint();
		}
	}

	public void mouseReleased (MouseEvent evt) { }
	public void mouseClicked (MouseEvent evt) { }


	public synchronized int setNFrames(int n) {
		nframes = n;
		// frameA is the angle step for one full cycle; with 18 frames it is 20 degrees, and
		// frameHA is half that.
		frameA = 2*Math.PI/nframes;
		frameHA = frameA/2;
		return n;
	}
}
