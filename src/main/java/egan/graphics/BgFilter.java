/*
 * Blends chosen colours of a filtered image with a background tile named by the applet's "tile"
 * parameter. The constructor grabs the tile's palette-indexed pixels and precomputes a per-index
 * colour and per-component offsets. filterRGB then handles pixels matching the colours given to
 * setTranslucentColours, or every pixel if none were given, and passes the rest through unchanged.
 * ok reports whether the tile loaded.
 */
package egan.graphics;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.RGBImageFilter;

// Filters chosen colours of an image against a tiled background image.

public class BgFilter extends RGBImageFilter {
  /**
   * One palette index per tile pixel, row by row; null when no tile was loaded or loading failed.
   */
  byte[] TILEpix;

  // Offsets added to a pixel's colour components for each tile colour index
  int[] redFILTER, greenFILTER, blueFILTER;
  // The colour of each tile colour index
  int[] TILErgb;

  int TILEwidth, TILEheight, TILEmapSize, TILEpixelSize, TILEtransp,
    xo, yo,
    ntc;
  // Translucent colours
  int[] tc;

  public BgFilter (Applet applet, int width, int height) {
    canFilterIndexColorModel = false;
    TILEpix = null;
    xo = yo = 0;

    try {
      String tile = applet.getParameter ("tile");
      if (tile != null) {
        Image img = applet.getImage (applet.getCodeBase(), tile);
        
	// Width and height of -1 grab the whole image, and false keeps the image's own colour model.
	// The casts below need byte pixels and an IndexColorModel; any exception lands in the catch
	// and leaves ok() false.
	PixelGrabber grab = new PixelGrabber (img, 0, 0, -1, -1, false);
        if (grab.grabPixels()) {
	  TILEwidth = grab.getWidth();
	  TILEheight = grab.getHeight();
	  TILEpix = (byte[]) grab.getPixels();
	  IndexColorModel cm = (IndexColorModel) grab.getColorModel();
	  TILEmapSize = cm.getMapSize();
	  TILEpixelSize = cm.getPixelSize();

	  byte[] r = new byte[TILEmapSize];
	  cm.getReds (r);
	  byte[] g = new byte[TILEmapSize];
	  cm.getGreens (g);
	  byte[] b = new byte[TILEmapSize];
	  cm.getBlues (b);

	  TILEtransp = cm.getTransparentPixel();
	  TILErgb = new int[TILEmapSize];

	  redFILTER = new int[TILEmapSize];
	  greenFILTER = new int[TILEmapSize];
	  blueFILTER = new int[TILEmapSize];

          for (int h = 0; h < TILEmapSize; h++) {
	    // Java bytes are signed, so adding 256 and taking the remainder maps -1 to 255.
	    int red = (256 + r[h]) % 256;
	    int green = (256 + g[h]) % 256;
	    int blue = (256 + b[h]) % 256;
	    TILErgb[h] = new Color (red, green, blue).getRGB();

	    // Offsets are zero or negative: a white tile colour leaves a component unchanged.
	    redFILTER[h] = red - 255;
	    greenFILTER[h] = green - 255;
	    blueFILTER[h] = blue - 255;
          }
        }
      }
    } catch (Exception e) {
      TILEpix = null;
    }

    // If xoffset fails to parse, yoffset is never read and both offsets stay 0.
    try {
      xo = Integer.parseInt (applet.getParameter ("xoffset"));
      yo = Integer.parseInt (applet.getParameter ("yoffset"));
    } catch (Exception e) {
    }
  }

  public void setTranslucentColours (int n, int[] tc) {
    // Copies the first n entries, so later changes to the caller's array have no effect.
    this.tc = new int[n];
    ntc = n;

    for (int i = 0; i < n; i++)
      this.tc[i] = tc[i];
  }

  public boolean ok() {
    return TILEpix != null;
  }

  @Override
  public int filterRGB (int x, int y, int rgb) {
    boolean thru = tc == null;
    if (!thru)
      for (int i = 0; i < ntc; i++)
        if (rgb == tc[i]) {
          thru = true;
          break;
        }

    if (thru) {
      // floorMod keeps the tile position in range for a negative offset too
      int xt = Math.floorMod(x + xo, TILEwidth),
          yt = Math.floorMod(y + yo, TILEheight);
      // Palette indices are unsigned
      int tp = TILEpix[yt*TILEwidth + xt] & 0xff;

      // Pure opaque white is replaced outright by the tile colour.
      if (rgb == 0xffffffff)
        return TILErgb[tp];

      // Example: component 200 over tile red 100 gives 200 + (100 - 255) = 45; negative results
      // clamp to 0, and since offsets never exceed zero, no result exceeds 255.
      int r = redFILTER[tp] + (0xff & (rgb >> 16));
      if (r < 0) r = 0;
      int g = greenFILTER[tp] + (0xff & (rgb >> 8));
      if (g < 0) g = 0;
      int b = blueFILTER[tp] + (0xff & rgb);
      if (b < 0) b = 0;

      // The pixel's own alpha is kept.
      return (rgb & 0xff000000) | (r << 16) | (g << 8) | b;
    }

    else return rgb;
  }
}
