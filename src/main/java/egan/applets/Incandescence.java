/*
 * Animates up to 300 trajectories given by a closed-form function of time, each shown as a trail
 * of its last 20 positions that fades from saturated to pale. A background thread requests a
 * repaint every 20 ms and then waits for update's notifyAll. Each update spawns curves in groups
 * of four, adds two points per live curve, draws the trails over a persistent background, and
 * retires curves that fall off screen.
 */
package egan.applets;

import egan.graphics.GraphicsUtils;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class Incandescence extends Applet implements Runnable, MouseListener {
    private static final long serialVersionUID = 1L;
    final int nCurves = 300;
    final int nFrames = 10;
    final int stepsPerFrame = 2;
    /**
     * Length of each curve's ring buffer and of its palette row: 20.
     */
    final int nSteps = nFrames*stepsPerFrame;
    final int NC = 24;
    final double omega = 1;
    final double omsq = 1;
    final double om2 = 2*omega;
    final double A = 0.890*4;
    /**
     * With A = 3.56, freqsq = 4 - 3.56 = 0.44, so OMSQ is 0.44 and OM is about 0.663.
     */
    final double freqsq = om2*om2 - A;
    final double OMSQ = Math.abs(freqsq);
    final double OM = Math.sqrt(OMSQ);
    final double OM3 = OM*OMSQ;
    boolean mouseIN = false;

	private volatile Thread thread;

Image image;

Image buffer;

Graphics graphics;

Graphics bufferGraphics;

long frame = 0;

Color[][] palette;

double[] x0, y0, vx, vy;
double[][] xp, yp;

boolean[] haveCurve;
int[] nData;

boolean[] onScreen;
int[] offScreen;

/**
 * Holds the monitor except inside wait(), which lets the synchronized update run; when stop()
 * clears thread, the loop exits at its next check.
 */
public synchronized void run() {
	removeMouseListener(this);
	addMouseListener(this);
	Thread thisThread = Thread.currentThread();	
	while (thread == thisThread) {
		try {
			Thread.sleep(20);
			repaint(20);
			wait();
		} catch (Exception e) {break;}
	}
}
public void start() {(thread = new Thread(this)).start();
	thread.setPriority(Thread.MIN_PRIORITY);
}

public void stop()  {thread = null;}
public void paint(Graphics g) {update(g);}

public synchronized void update(Graphics g) {

	// sizes and scaling factors
	int sx = getSize().width;
	int sy = getSize().height;
	double w0 = (double)sx/sy;  // ratio of width to height
	int h0 = sy/2;              // half height in pixels
	int rx = sx/2;              // half width in pixels
	double xa = h0;            // pixels per unit length
	// end of sizes and scaling factors

	if (frame == 0) {
		// initialization on the first frame and after each click
		image  = createImage(sx, sy);
		graphics = image.getGraphics();

		// The buffer starts white and collects the oldest segments; each update first copies it
		// into image.
		buffer = createImage(sx, sy);
		(bufferGraphics = buffer.getGraphics()).setColor(Color.white);
		bufferGraphics.fillRect(0, 0, sx, sy);
		// Row nc has hue nc/299; saturation rises with column index from 0.15 to 1, so column 0,
		// used for the oldest segment, is palest.
		palette = new Color[nCurves][nSteps];
		for (int nc = 0; nc < nCurves; ++nc) {
			float hue = nc/(float)(nCurves-1);
			for (int i = 0; i < nSteps; ++i) {
				float brightness = i/(float)(nSteps-1);
				palette[nc][i] = new Color(Color.HSBtoRGB(hue, 0.15F+0.85F*brightness, 1F));
			}
		}
		currentData = 0;
		x0 = new double[nCurves];
		y0 = new double[nCurves];
		vx = new double[nCurves];
		vy = new double[nCurves];
		nData = new int[nCurves];
		offScreen = new int[nCurves];
		haveCurve = new boolean[nCurves];
		onScreen = new boolean[nCurves];
		xp = new double[nCurves][nSteps];
		yp = new double[nCurves][nSteps];
	}

	int nc;
	// Spawns at most 300/50 = 6 groups per update, each in the first aligned block of four free
	// indices; when no block is free, nc stays -1.
	for (int q = 0; q < nCurves/50; ++q) {
		nc = -1;
		for (int i = 0; i+3 < nCurves; i += 4) {
			if (!haveCurve[i] && !haveCurve[i+1] && !haveCurve[i+2] && !haveCurve[i+3]) { nc = i; break; }
		}
		if (nc>=0) for (int delta = 0; delta < 4; ++delta, ++nc) {
			if (delta == 0) {
				// The block index spreads start positions over -1..1 (nc = 0 gives -1); y0 spans
				// plus or minus the width-to-height ratio.
				x0[nc] = 2*(nc/(double)(nCurves-1)-0.5);
				y0[nc] = 2*(Math.random()-0.5)*w0;
				vx[nc] = 2*(Math.random()-0.5);
				vy[nc] = 2*(Math.random()-0.5);
			}
			else {
				x0[nc] = x0[nc-delta];
				y0[nc] = y0[nc-delta];

				// Group members share the start point; their velocities are rotated by 90, 180 and
				// 270 degrees.
				if (delta == 1) { vx[nc] =  -vy[nc-delta];  vy[nc] =  vx[nc-delta]; }
				else if (delta == 2) { vx[nc] =  -vx[nc-delta];  vy[nc] =  -vy[nc-delta]; }
				else if (delta == 3) { vx[nc] =  vy[nc-delta];  vy[nc] =  -vx[nc-delta]; }
			}
			haveCurve[nc] = true;
			nData[nc] = 0;
			offScreen[nc] = 0;
		}
	}

	for (nc = 0; nc < nCurves; ++nc) {
		if (haveCurve[nc]) {
			double xx0 = x0[nc];
			double yy0 = y0[nc];
			double vx0 = vx[nc];
			double vy0 = vy[nc];
			double coeffy = A*xx0 + 2*vy0;
			double coeffx = A*(vy0 + 2*xx0);
			for (int j = 0; j < 2; ++j) {
				// Writes slots currentData and currentData+1; since nData grows by two, time
				// advances by 2/20 = 0.1 per update.
				int k = (currentData+j)%nSteps;
				double t = (nData[nc]+j)/(double)nSteps;
				double omt   = OM*t;
				double s     = Math.sin(omt);
				double c     = Math.cos(omt) - 1.0;
				xp[nc][k] = xx0 +  ( OM*vx0*s - coeffy*c ) / OMSQ;
				yp[nc][k] = yy0 + ( 2*vx0*c - coeffx*t ) / OMSQ + 2*coeffy*s / OM3;
			}
			nData[nc] += 2;  // two new points per frame
		}
	}
	// currentData now indexes the oldest stored point, so k = 0 is the oldest segment and k =
	// nSteps-2 is the newest.
	currentData = (currentData+2)%nSteps;

	Graphics bufGraphics = bufferGraphics;
	Graphics screen = graphics;

	screen.drawImage(buffer, 0, 0, null);

	for (nc = 0; nc < nCurves; ++nc) onScreen[nc] = false;
	for (int k = 0; k < nSteps-1; ++k) {
		int kc = (currentData+k)%nSteps;
		int kcp = (currentData+k+1)%nSteps;
		for (nc = 0; nc < nCurves; ++nc) {
			if (haveCurve[nc]) {
				// A young curve draws only its newest segments; after its first update nData is 2,
				// so only k = 18 qualifies.
				if (nData[nc]+k >= nSteps) {
					// Axes are swapped: x runs up from mid-height and y runs left from mid-width,
					// with one unit equal to half the height.
					int x1 = rx - (int)(xa*yp[nc][kc]);
					int x2 = rx - (int)(xa*yp[nc][kcp]);
					int y1 = h0 - (int)(xa*xp[nc][kc]);
					int y2 = h0 - (int)(xa*xp[nc][kcp]);
					// A segment counts as on screen if either end lies inside the panel.
					if (( x1>=0 && x1<sx && y1>=0 && y1<sy )||(x2 >=0 && x2<sx && y2>=0 && y2<sy ))
					{
						onScreen[nc] = true;
						screen.setColor(palette[nc][k]);
						screen.drawLine(x1, y1, x2, y2);
						if (k == nSteps-2) {
							GraphicsUtils.fillSmallCircle(screen, x2-2, y2-2, 5);
						}
						// The next update overwrites the points of these two segments, so they are
						// kept in the buffer as the trail's permanent pale track.
						if (k<2) {
							bufGraphics.setColor(palette[nc][k]);
							bufGraphics.drawLine( x1, y1, x2, y2 );
						}
					}
				}
			}
		}
	}


	// offScreen is reset only at spawn, so a curve is freed on its fourth update with nothing
	// drawn, whether or not those updates are consecutive.
	for (nc = 0; nc < nCurves; ++nc) if (!onScreen[nc]) { if ((offScreen[nc]++) > 2) haveCurve[nc] = false; }

	++frame;

	g.drawImage(image, 0, 0, null);
	maybeShowStatus(g);
	notifyAll();
}
String statusString = "";
/**
 * Keeps the last status text so that maybeShowStatus can pass it to GraphicsUtils.showStatus each
 * frame while it is non-empty.
 */
public void showStatus(String x) {super.showStatus(x); statusString = x;}
void maybeShowStatus(Graphics g) {if (statusString.length() !=0 ) GraphicsUtils.showStatus( statusString, g, this );}
public synchronized void mouseEntered(MouseEvent theEvent) {mouseIN = true; showStatus("Click to redraw");}
public synchronized void mouseExited(MouseEvent theEvent)  {mouseIN = false; showStatus("");}
/**
 * Setting frame to 0 makes the next update reallocate the images and empty all curves.
 */
public synchronized void mousePressed(MouseEvent theEvent) {frame=0; mouseEntered(null);}
public void mouseReleased(MouseEvent theEvent) {}
public void mouseClicked(MouseEvent theEvent) {}

/**
 * The ring-buffer slot for the next two points; it is reset when frame is 0.
 */
int currentData;

}
