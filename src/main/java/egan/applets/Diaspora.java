package egan.applets;

import egan.graphics.GraphicsUtils;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

public class Diaspora extends Applet implements Runnable, MouseListener {
    private static final long serialVersionUID = 1L;
	

	private volatile Thread thread;

Image image;

Graphics graphics;
/**
 * Rows 0..149 are stars, holding position then colour weights. Rows 150..155 are three opposite
 * pairs of points, with slots 0..2 as scratch and 3..5 as position.
 */
float[][] particles = new float[156][6];
Color[] colors = new Color[216];

URL url = null;

public synchronized void run() {
	removeMouseListener(this);
	addMouseListener(this);
	// A missing or bad Link leaves url null, which the mouse handlers check.
	try {url = new URL(getDocumentBase(), getParameter("Link"));}
	catch (Exception theException) {}
	long frameTime = 0;
	Thread thisThread = Thread.currentThread();	
	while (thread == thisThread) {
		try {
			Thread.sleep(20);
			repaint(20);
			// Waits until update() calls notifyAll(), which also wakes a thread that stop() left
			// waiting; the loop ends on the first wake-up after stop() clears thread.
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

	int sx = getSize().width;
	int sy = getSize().height;
	Color[] palette = colors;
	float scale = sy/3;
	float[] particle = null, sample = null;

	boolean init; if (init = (image == null)) {
		image = createImage(sx, sy);
		graphics = image.getGraphics();
	}
	graphics.setColor(Color.black); graphics.fillRect(0, 0, sx, sy);

	GraphicsUtils.setAA(graphics);
	
	int i;
	// Draw the background particles.
	for (i = 149; i >= 0; i--) {
		particle = particles[i];
		// Whether particle is behind the viewer or outside the view; otherwise project it.
		float z, x, y, b, c;
		if (init || (z = particle[2]) <= 0
		|| (b = (x = particle[0]/z)*x) > 0.25F
		|| (c = (y = particle[1]/z)*y) > 0.25F)
			{
				// ...randomize position;
				for (int j = 0; j < 3; j++) {
					particle[j] = (float)Math.random() - 0.5F;
					particle[3+j] = (1.0f + (float)Math.random())/2;
				}
				// A respawned star's z lands in [0.5, 1.5).
				++particle[2];
			}
		else {
			// ..draw trail on screen.
			float bright = 6.0F - 1.5F*(z*z);
			b = 0.0225F*bright/(b + c);
			if (b > bright) b = bright;
			c = bright - b;
			int red = (int)(c*particle[3]);
			int green = (int)(c*particle[4]);
			int blue = (int)(b + c*particle[5]);
			// Since z>0 keeps bright below 6, each channel is 0..5 and ci stays below 216 = 6*6*6;
			// 5*51 gives 255.
			int ci = 36*red + 6*green + blue;
			if (palette[ci] == null) palette[ci] = new Color(51*red, 51*green, 51*blue);
			graphics.setColor(palette[ci]);

                b = 1.0f + 0.01f/z;
                particle[2] -= 0.02f;
                graphics.drawLine((int)(sx*(x + 0.5F)),(int)(sy*(y + 0.5F)),
                              (int)(sx*(x*b + 0.5F)), (int)(sy*(y*b + 0.5F)) );
                
            }
	}

	// Coefficients taken from the last particle drawn, shared by all moving points.
	float speed2 = particle[3]*particle[3] +
	particle[4]*particle[4]+particle[5]*particle[5];
	// particle here is particles[0]. Its weights lie in [0.5, 1), so speed2 is in [0.75, 3).
	float accel = 0.0012508F/speed2;
	float centripetal = 0.05F/(float)Math.sqrt(speed2);

	// Draw and move the points.
	graphics.setColor(Color.white);
	for (i = 155; i >= 150; i--) {
		sample = particles[i];
		if (init) {
            sample[5] = sample[4] = sample[3] = 0;
            // i/2-72 maps each pair to slot 3, 4 or 5; the even member starts at -scale and the
            // odd one at +scale.
            sample[i/2-72] = scale * (2.0f*(i%2)-1);
		}
		float scratch = 0;
		for (int c=0; c < 3; c++) {
			sample[c] = ((float)Math.random() -0.5f +
			0.998749f*sample[3+c]);
			for (int k=3; k < 6; ++k)
				sample[c] += sample[k] *
                    (accel*particle[3+c]*particle[k] +
                    (1 - (7+c-k)%3)*centripetal*particle[3+(9-c-k)%3]);
			scratch += (sample[c] * sample[c])/(scale * scale);
		} 
		// Points beyond radius scale are divided by their squared relative radius, which pulls
		// them back; the floor of 1 leaves inner ones unchanged.
		if (scratch < 1) scratch = 1;
		for (int c=0; c < 3; ++c) sample[3+c] = sample[c]/scratch;
		// Connect this point to every point of the higher-numbered pairs,
		// skipping its own opposite partner.
		for (int k = (i+2 & ~(0x01)); k < 156; k++)
			graphics.drawLine(
			sx/2+(int)sample[3],
			sy/2+(int)sample[5],
			sx/2+(int)particles[k][3],
			sy/2+(int)particles[k][5]);
	}
	// Display the image and return.
	g.drawImage(image, 0, 0, null);
	notifyAll();
}
public synchronized void mouseEntered(MouseEvent theEvent) {if (url != null) showStatus(url.toString());}
public synchronized void mouseExited(MouseEvent theEvent)  {showStatus("");}
public synchronized void mousePressed(MouseEvent theEvent) {if (url != null) getAppletContext().showDocument(url);}
public void mouseReleased(MouseEvent theEvent) {}
public void mouseClicked(MouseEvent theEvent)  {}
}
