package egan.graphics;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

// Drawing helpers shared by the applets.

public class GraphicsUtils {
  // Font families tried in turn by getNiceFont.
  static final String[] niceFonts = { "Georgia", "Palatino Linotype", "Times New Roman", "DejaVu Serif" };

  // The 216-colour web palette as a colour model: index 36r + 6g + b is (51r, 51g, 51b).
  static IndexColorModel htmlModel = null;

  /**
   * Draws the status text on a small white box at the bottom left of c's area, since the
   * browser's status line may be hidden.
   */
  public static void showStatus (String s, Graphics g, Component c) {
    FontMetrics fm = g.getFontMetrics();
    // The 6 and 2 leave a 3-pixel margin either side of the text and 1 pixel above and below; text
    // 84 wide gets a box 90 wide.
    int w = fm.stringWidth (s) + 6, h = fm.getHeight() + 2;
    int y = c.getSize().height - h;
    g.setColor (Color.white);
    g.fillRect (0, y, w, h);
    g.setColor (Color.black);
    // The baseline sits one ascent below a point 1 pixel under the box top, so the glyph tops
    // clear the box edge.
    g.drawString (s, 3, y + 1 + fm.getAscent());
  }

  public static void setAA (Graphics g) {
    // The cast throws ClassCastException for a Graphics that is not a Graphics2D.
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
  }

  // A round dot of diameter d whose bounding square starts at x, y.
  public static void fillSmallCircle (Graphics g, int x, int y, int d) {
    g.fillOval (x, y, d, d);
  }

  /**
   * ncols colours, each of its own random hue and saturation, with nshades shades each whose
   * brightness rises evenly from minBrightness (in percent) at shade 0 to full at the last.
   */
  public static Color[][] randomPalette (int ncols, int nshades, int minBrightness) {
    Color[][] palette = new Color[ncols][nshades];
    // minBrightness 40 with nshades 4 gives brightness 0.4, 0.6, 0.8 and 1.0.
    float b0 = minBrightness / 100f;
    for (int i = 0; i < ncols; i++) {
      float hue = (float) Math.random();
      // Saturation lies in 0.5 to 1, so no colour fades to grey.
      float sat = 0.5f + 0.5f * (float) Math.random();
      // With one shade, Math.max turns 0 / 0 into 0 / 1, so the single shade gets b0 instead of
      // NaN.
      for (int j = 0; j < nshades; j++)
	palette[i][j] = Color.getHSBColor (hue, sat,
					   b0 + (1 - b0) * j / Math.max (1, nshades - 1));
    }
    return palette;
  }

  public static Color HTMLcolour (int ci) {
    // ci must lie in 0..215; 100 gives (102, 204, 204), and 5 * 51 makes 255 the top level.
    return new Color (51 * (ci / 36), 51 * (ci / 6 % 6), 51 * (ci % 6));
  }

  // The colour is drawn from ran alone, so replaying a seed replays the colours.
  public static Color randomHTMLcolour (Random ran) {
    return HTMLcolour (ran.nextInt (216));
  }

  /**
   * Draws a w by h block of web-palette indices, rows scan apart, at x, y.
   */
  public static void drawPix (Component c, Graphics g, byte[] pix, int w, int h, int scan, int x, int y) {
    // The model is built on the first call and reused by every later one.
    if (htmlModel == null) {
      byte[] r = new byte[216], gr = new byte[216], b = new byte[216];
      for (int ci = 0; ci < 216; ci++) {
	Color col = HTMLcolour (ci);
	r[ci] = (byte) col.getRed();
	gr[ci] = (byte) col.getGreen();
	b[ci] = (byte) col.getBlue();
      }
      // Pixel values must be indices 0..215, the only entries this model holds.
      htmlModel = new IndexColorModel (8, 216, r, gr, b);
    }
    // scan is the row stride in pix, so a block can be cut from a wider array.
    g.drawImage (c.createImage (new MemoryImageSource (w, h, htmlModel, pix, 0, scan)), x, y, null);
  }

  /**
   * Adds the colour into the pixel sums rgb[ix][iy], weighted by exp(-(d/r)^2), where d is the
   * distance from x, y to the pixel square; the pixel holding the centre gets the full colour.
   */
  public static void gaussianDisk (int[][][] rgb, double x, double y, double r,
				   float hue, float sat, float bri) {
    int[] col = channels (hue, sat, bri);
    // Pixels further than 2r out would get weight below exp(-4) and are not visited.
    for (int ix = (int) Math.floor (x - 2 * r); ix <= (int) Math.floor (x + 2 * r); ix++)
      for (int iy = (int) Math.floor (y - 2 * r); iy <= (int) Math.floor (y + 2 * r); iy++) {
	// Distance from x to the nearest edge of the pixel square ix..ix+1, zero inside it; x 3.4, ix
	// 1 gives 1.4.
	double dx = Math.max (0, Math.max (ix - x, x - ix - 1));
	double dy = Math.max (0, Math.max (iy - y, y - iy - 1));
	add (rgb, ix, iy, col, Math.exp (-(dx * dx + dy * dy) / (r * r)));
      }
  }

  /**
   * Adds the colour at full weight over the disk of radius r at x, y; a pixel on the rim is
   * weighted by the share of its n by n sub-pixel points that fall inside.
   */
  public static void uniformDisk (int[][][] rgb, double x, double y, double r,
				  float hue, float sat, float bri, int n) {
    int[] col = channels (hue, sat, bri);
    for (int ix = (int) Math.floor (x - r); ix <= (int) Math.floor (x + r); ix++)
      for (int iy = (int) Math.floor (y - r); iy <= (int) Math.floor (y + r); iy++) {
	int inside = 0;
	for (int a = 0; a < n; a++)
	  for (int b = 0; b < n; b++) {
	    // Sample points sit at the centres of the n by n cells, so n 1 tests the pixel centre
	    // alone.
	    double dx = ix + (a + 0.5) / n - x, dy = iy + (b + 0.5) / n - y;
	    if (dx * dx + dy * dy <= r * r)
	      inside++;
	  }
	// Pixels wholly outside get weight 0 and add ignores them.
	add (rgb, ix, iy, col, inside / (double) (n * n));
      }
  }

  // Red, green and blue of the HSB colour on 0..255, scaled by bri, which may pass 1.
  static int[] channels (float hue, float sat, float bri) {
    // Taken at brightness 1 and then scaled, so bri 2 on pure red gives 510; nothing clamps it
    // here.
    Color c = new Color (Color.HSBtoRGB (hue, sat, 1f));
    return new int[] { Math.round (bri * c.getRed()), Math.round (bri * c.getGreen()),
		       Math.round (bri * c.getBlue()) };
  }

  static void add (int[][][] rgb, int ix, int iy, int[] col, double weight) {
    // Disks may run past the edges: parts outside the array, and zero weights, are dropped.
    if (weight <= 0 || ix < 0 || ix >= rgb.length || iy < 0 || iy >= rgb[ix].length)
      return;
    // Cells are allocated on first use; a null cell has had nothing added.
    if (rgb[ix][iy] == null)
      rgb[ix][iy] = new int[3];
    for (int k = 0; k < 3; k++)
      rgb[ix][iy][k] += (int) Math.round (weight * col[k]);
  }

  // The first installed family of niceFonts, else the logical font Serif.
  public static String getNiceFont (Component c) {
    List<String> installed = Arrays.asList (GraphicsEnvironment.getLocalGraphicsEnvironment()
					    .getAvailableFontFamilyNames());
    for (String name : niceFonts)
      if (installed.contains (name))
	return name;
    return "Serif";
  }
}
