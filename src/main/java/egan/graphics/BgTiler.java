package egan.graphics;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

// Pre-renders a background image tiled from the applet's "tile" parameter.

public class BgTiler implements ImageObserver {
  Image bgImage;

  public BgTiler (Applet applet, int width, int height) {
    bgImage = null;

    Image bg = null;
    int xo = 0, yo = 0;

    try {
      String tile = applet.getParameter ("tile");
      if (tile != null)
	bg = applet.getImage (applet.getCodeBase(), tile);
      xo = Integer.parseInt (applet.getParameter ("xoffset"));
      yo = Integer.parseInt (applet.getParameter ("yoffset"));
    } catch (Exception e) {
    }

    if (bg == null)
      return;

    bgImage = applet.createImage (width, height);

    // The lock is taken before prepareImage so a notify from another thread's imageUpdate cannot
    // be lost before wait starts. An image that has already failed is reported at once on this
    // thread, whose ERROR branch clears bgImage: then there is nothing to wait for.
    synchronized (this) {
      if (! applet.prepareImage (bg, this) && bgImage != null)
	try {
	  wait();
	} catch (Exception e) {
	  bgImage = null;
	}
    }

    if (bgImage == null)
      return;

    Graphics g = bgImage.getGraphics();
    int tw = bg.getWidth (null), th = bg.getHeight (null), xstart = 0, ystart = 0;
    if (xo > 0)
      xstart = -xo % tw;
    if (yo > 0)
      ystart = -yo % th;

    for (int x = xstart; x < width; x += tw)
      for (int y = ystart; y < height; y += th)
	g.drawImage (bg, x, y, null);
    g.dispose();

    bg.flush();
  }

  @Override
  public synchronized boolean imageUpdate (Image img, int infoflags,
					   int x, int y, int w, int h) {
    boolean ok = true;

    // An error marks the image unusable and still ends the wait.
    if ((infoflags & ImageObserver.ERROR) != 0) {
      bgImage = null;
      ok = false;
    }
    // Returning true keeps updates coming until all bits arrive.
    if (ok && (infoflags & ImageObserver.ALLBITS) == 0)
      return true;

    // One way or another, we've finished
    notify();
    return false;
  }

  /**
   * Returns false when no background could be built, so the caller can fill it some other way.
   */
  public synchronized boolean tile (Graphics g) {
    if (bgImage == null)
      return false;

    g.drawImage (bgImage, 0, 0, null);

    return true;
  }

  Image getBackgroundImage() {
    return bgImage;
  }
}
