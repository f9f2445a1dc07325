/*
 * Draws a braid of bouncing bands on a black background: each strand's segments run straight
 * inside a margin, reflect off the borders and are drawn as shaded bands with rounded corners.
 * drawPattern picks a strand count and a reduced ratio p/q that sets the bounce angle, then walks
 * the same path twice. The first pass checks each straight run and corner against points stored
 * from earlier segments and restarts the attempt on a bad crossing; the second pass draws. Given
 * the same seed the result repeats, which PatternApplet relies on when it reseeds before drawing
 * to the screen and to its buffer.
 */
package egan.applets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.Random;

/** 
* <p><b>Braid</b> is a Java applet that produces a colorful
* abstract design.
* <p>Click a mouse button to redraw it.
*/

public class Braid extends PatternApplet {

  private static final long serialVersionUID = 1L;

	static final BasicStroke stroke = new BasicStroke(0.5f, 
						BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
	static final RenderingHints aaON 
		= new RenderingHints(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

	public void drawPattern( Graphics g, int w, int h, 
			int mx, int my, Random rnd, int frame) {

		Line2D.Double seg = new Line2D.Double();

		Color bg = Color.black;
		Color cs1[] = null;

		g.setColor(bg);
		g.fillRect(0,0, w,h);
		Graphics2D g2 = (Graphics2D )g;
		g2.setStroke(stroke);
		g2.addRenderingHints(aaON);

		// A random angle sets two horizontal light directions of length .5 at right angles; with a
		// z of .866 each dr row is a unit vector, since .25 + .75 = 1.
		double a0 = 2*Math.PI*rnd.nextDouble();
		double ux = .5*Math.cos(a0), uy =  .5*Math.sin(a0);
		final double q3 = .866;

		final double dr[][] = {{ux,uy,q3},{uy,-ux,q3}};
		final int ndr = dr.length;
		// Thresholds for the two highlight strips; a higher alpha passes fewer points, and it is
		// painted in the brighter colour cs1[3].
		final double alpha[] = { .9, .975 };
		final int nalpha = alpha.length;

		// Indexed by strand count (at most 4) and reduced p and q (at most 24 and 48), so each
		// combination is tried once.
		boolean seenTypes[][][] = new boolean[5][50][50];
		boolean good = false;

		attempt:
		while (!good) {

			double d = rnd.nextDouble();
			// Four strands about a quarter of the time, otherwise two almost always, one rarely.
			int n = (d < .25 ? 4 : (d < .999 ? 2 : 1));

			int p = 1 + (int )(24*rnd.nextDouble());
			int q = p + 1 + (int )(24*rnd.nextDouble());

			// Counting down from the smaller value, the first common divisor found is the
			// greatest, so one division reduces the fraction; p=6, q=9 gives k=3 and 2/3.
			for (int k = Math.min(p,q); k >= 2; k--) {
				if (p%k == 0 && q%k == 0) { p /= k; q /= k; break; }
			}

			if (seenTypes[n][p][q]) continue;  // try again
			seenTypes[n][p][q] = true;

			// Each strand has two segments, and each segment stores two points for the crossing
			// checks.
			int nl = 2*n;  // number of line segments 
			int nt = 2*nl;  // number of coordinates

			boolean shift = (rnd.nextDouble() < .5);

			// The unit shrinks as strands are added; a band lies from U to 2U off its centre line,
			// and the margin is 2U plus one pixel.
			int U = h/(13 + 3*n);  // pixel unit
			int U2 = U*U;
			int U2x2 = 4*U2;

			int U2x = 2*U;
			int U3 = 3*U;
			int U30 = 30*U;  // buffer size

			int mx0 = 1 + U2x;
			int my0 = 1 + U2x;
			int mx1 = w - mx0, my1 = h - my0;

			int mdx = mx1 - U2x, mdy = my1 - U2x;
			// The centre line crosses the usable height q times for every p crossings of the
			// usable width, and np = p+q reflections are walked.
			double aBase = Math.atan2(mdy*q, mdx*p);

			double ca = Math.cos(aBase), sa = Math.sin(aBase);

			// The click is folded into the inner range; mx and my are reassigned, so a retry folds
			// the previous result again.
			mx = mx0 + mx%(mdx - 1);
			my = my0 + my%(mdy - 1);

			GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD,U30);
			double xa[] = new double[U30], ya[] = new double[U30];
			double xb[] = new double[U30], yb[] = new double[U30];

			// first pass checks for bad crossings, second pass draws
			for (int k = 0; k < 2; k++) {

				// The detect pass uses no random numbers, so the draw pass follows the same path
				// and starts the colour walk fresh.
				boolean detect = (k == 0);
				boolean draw   = !detect;

				double vx[] = new double[nl], vy[] = new double[nl];
				double px[] = new double[nl], py[] = new double[nl];

				// Start points mirror the click across the centre: a strand's two segments share a
				// start with opposite directions (s), four strands use all four mirror images, and
				// shift swaps which axis is mirrored.
				for (int i = 0; i < nl; i ++) {
					int s = 1 - 2*(i%2);
					int t = i/2, ix = t%2, iy = t/2;
					if (shift) { int z = ix; ix = iy; iy = z; }
					vx[i] = s*ca*(1 - 2*ix); vy[i] = s*sa*(1 - 2*iy); 
					px[i] = (iy == 0 ? mx : w - 1 - mx); 
					py[i] = (ix == 0 ? my : h - 1 - my); 
				}

				int cx[] = new int[nt], cy[] = new int[nt];
				int rgb[][] = new int[n][3];
				int np = p + q;

				for (int i = 0; i <= np; i++) {

					for (int ix = 0; ix < n; ix++) {

						if (draw) {

							int level[] = rgb[ix];

							cs1 = new Color[4]; 
							for (int ic = 0; ic < cs1.length; ic++) {
								int h1[] = new int[4];
								for (int j = 0; j < 3; j++) {
									// With a channel at level 0 the four colours run 102, 153,
									// 204, 255: outline, fill, then two highlights, all darkening
									// as the level rises.
									int lev = 3 + ic - level[j];
									h1[j] = 51*Math.min(5,Math.max(0,lev-1));
								}
								cs1[ic] = new Color(h1[0],h1[1],h1[2]);
							}

							// random walk of this strand's colour
							int i0 = (int )(3*rnd.nextDouble());
							// A channel at 0 always steps up and at 3 always steps down, so levels
							// stay in 0..3.
							int i1 = (level[i0] == 0 || 
									(level[i0] != 3 && rnd.nextDouble() < .5) ?
									1 : -1);
							level[i0] += i1;

						}
						int iy = 0;

						while (iy < 2) {

							int iy0 = (iy == 0 ? 1 : -1);
							int ix0 = 0, iy1 = 0;
							// ixs is strand ix's first or second segment; iy0 sets which side of
							// the centre line the band lies on.
							int ixs = 2*ix + iy, j = 0;

							double dx = vx[ixs], dy = vy[ixs];
							double cx1 = px[ixs], cy1 = py[ixs];
							// The smallest positive time to a border wins; ix0 holds a left or
							// right border's x, or -1 for top or bottom with iy1 as its y.
							double t0 = 10000, t1;


							// distance to the nearest border
							if (dx < 0) {
								t1 = (U2x - cx1)/dx;
								if (t1 < t0 && t1 > 0) { ix0 = U2x; t0 = t1; }
							}
							else if (dx > 0) {
								t1 = (mx1 - cx1)/dx;
								if (t1 < t0 && t1 > 0) { ix0 = mx1; t0 = t1; }
							}

							if (dy < 0) {
								t1 = (U2x - cy1)/dy;
								if (t1 < t0 && t1 > 0) { 
									ix0 = -1; iy1 = U2x; t0 = t1; 
								}
							}
							else if (dy > 0) {
								t1 = (my1 - cy1)/dy;
								if (t1 < t0 && t1 > 0) { 
									ix0 = -1; iy1 = my1; t0 = t1; 
								}
							}

							// Directions are unit vectors, so t0 is the run length in pixels and
							// dxt, dyt the run itself.
							double dxt = t0*dx, dyt = t0*dy;
							double cx0 = cx1, cy0 = cy1;
							double dx0 = dx, dy0 = dy;

							// reflect off the border
							double cxn, cyn;
							if (ix0 >= 0)
								{ dx *= -1; cxn = ix0; cyn = cy1 + dyt; }
							else { dy *= -1; cxn = cx1 + dxt; cyn = iy1; }
							// Unit normals to the incoming and outgoing directions, on the side
							// iy0 chooses.
							double xm = -dy0*iy0, ym = dx0*iy0, xm1 = -dy*iy0, ym1 = dx*iy0;

							while (j < 2) {

								// The last step, which only draws the straight run, is not
								// checked.
								if (detect && i != np) {
									int ixp = 0;
									while (ixp < nt) {
										if (ixp/2 != ixs) {
											double x = cx[ixp] - cxn, y = cy[ixp] - cyn; 
											if (j == 0) {
												double xy = x*xm + y*ym;
												// Another segment's stored point lying within the
												// band's offsets U..2U and along this run before the
												// hit point is a bad crossing, and the whole attempt
												// starts over.
												if (xy >= U && xy <= U2x) {
													xy = -(x*dx0 + y*dy0);
													if (xy >= 0 && xy <= t0)
														continue attempt;
												}
											}
											else {
												double rr = x*x + y*y;
												// At the corner, a stored point in the ring from U
												// to 2U around the hit point fails when its side of
												// the two normals disagrees with the turn.
												if (rr >= U2 && rr <= U2x2) {
													double xy = xm*ym1 - xm1*ym;
													boolean so = (xy*iy0 > 0);
													boolean si = ((ym1*x - xm1*y)/xy >= 0 &&
														(-ym*x + xm*y)/xy >= 0);
													if (so != si) 
														continue attempt;
												}
											}
										}
										ixp++;
									}
								}

								if (draw) {

									/** Define piecewise-linear curve approximating curved
									 * region outline */

									double aBase2 = Math.atan2(ym, xm);
									double aEnd = Math.atan2(ym1, xm1);
									double da = aEnd - aBase2;
									// da is made to turn the way iy0 points, and ne gives about
									// one arc step per pixel of the inner radius.
									if (iy0*da > 0) da -= iy0*2*Math.PI;
									int ne = (int )(-U*iy0*da + 1);
									// A straight run needs one step per edge; an arc takes 2ne
									// steps on the outer edge and ne on the inner, as a1 grows by
									// da2/j0.
									final int NE[][] = {{1,1},{ne,2*ne}};
									double da2 = da/ne;
									double cx2 = cxn, cy2 = cyn, a1 = aBase2;
									int np1 = 0;
									path.reset();
									// The outer edge at 2U runs forward and the inner at U runs
									// back, so both close into one outline kept in xb, yb.
									for (int j0 = 2; j0
											>= 1; j0--) {
										for (int k0 = 0; k0 <= NE[j][j0 - 1]; k0++) {
											double x = cx2 + j0*U*Math.cos(a1);
											double y = cy2 + j0*U*Math.sin(a1);
											xb[np1] = x; yb[np1++] = y;
											if (np1 == 1)
												path.moveTo((float )x,(float )y);
											else
												path.lineTo((float )x,(float )y);
											if (j == 0) { cx2 -= dxt; cy2 -= dyt; }
											else a1 += da2/j0;
										}
										if (j == 0) { cx2 = cx0; cy2 = cy0; dxt = -dxt; dyt = -dyt; }
										else { a1 = aEnd; da2 *= -1; }
									}
									path.closePath();

									g2.setPaint(cs1[1]);
									g2.fill(path);
									for (int ia = 0; ia < nalpha; ia++) {

										int nLin = 2;
										double xa1[][] = new double[nLin][U30];
										double ya1[][] = new double[nLin][U30];

										g2.setPaint(cs1[2+ia]);
										double alpha1 = alpha[ia];
										for (int id = 0; id < ndr; id ++) {
											double dr1[] = dr[id];
											double dz = dr1[2];
											int np2 = 0;
											double bx = cxn, by = cyn, a2 = aBase2;
											for (int j0 = 0; j0 <= NE[j][1]; j0++) {
												double c = Math.cos(a2), s = Math.sin(a2);
												double xy0 = c*dr1[0] + s*dr1[1];
												double xOffs0 = xy0*xy0 + dz*dz;
												double xOffs1 = xOffs0 - alpha1*alpha1;
												boolean pt = (xOffs1 > 0);
												if (pt) {
													double sq = dz*Math.sqrt(xOffs1);
													boolean addPt = false;
													for (int m = 0; m < 2; m++) {
														double rf = U*(1.5
															+ .5*(xy0*alpha1 + (2*m - 1)*sq)/xOffs0);
														double xa2[] = xa1[m], ya2[] = ya1[m];
														xa2[np2] = bx + c*rf; ya2[np2] = by + s*rf;
														// np2 advances only when either curve reaches
														// another pixel, so nearly equal points are dropped.
														if (np2 == 0 || (int )(xa2[np2]) != (int )(xa2[np2-1]) ||
															(int )(ya2[np2]) != (int )(ya2[np2-1])) addPt = true;
													}
													if (addPt) np2++;
												}
												// A strip is flushed as a polygon when the threshold
												// lapses or the edge ends.
												if ((!pt || j0 == NE[j][1]) && np2 > 0) {
													int np3 = 0;
													path.reset();
													for (int m = 0; m < 2; m++) {
														for (int n1 = 0; n1 < np2; n1++) {
															int i1 = (m == 0 ? n1 : np2 - 1 - n1);
															double x = xa1[m][i1], y = ya1[m][i1];
															xa[np3] = x; ya[np3] = y;
															if (np3++ == 0)
																path.moveTo((float )x,(float )y);
															else
																path.lineTo((float )x,(float )y);
														}
													}
													path.closePath();
													g2.fill(path);
													np2 = 0;
												}
												if (j == 0) { bx -= dxt; by -= dyt; }
												else a2 += da2/2;
											} 
										}
									}
									g2.setPaint(cs1[0]);
									int np4 = 0;
									for (int j0 = 2; j0 >= 1; j0--) {
										for (int k0 = 1; k0 <= NE[j][j0 - 1]; k0++) {
											seg.setLine(xb[np4],yb[np4],xb[np4+1],yb[np4+1]);
											np4++;
											g2.draw(seg);
										}
										// The extra increment skips the join between the outer and
										// inner edges.
										np4++;
									}
									// Set once anything is drawn, which ends the attempt loop.
									good = true;
								}  // if (draw)

								if (i == np) break;
								j++;
							}  // while (j < 2)

							// the last step only draws the first half
							if (i == np) break;

							// Two points of the outgoing band, at 2U and U from the hit point, are
							// kept for later crossing checks.
							for (int m = 0; m < 2; m++) {
								cx[2*ixs + m] = (int )(cxn + (2 - m)*U*xm1);
								cy[2*ixs + m] = (int )(cyn + (2 - m)*U*ym1);
							}

							px[ixs] = cxn; py[ixs] = cyn;
							vx[ixs] = dx; vy[ixs] = dy;
							iy++;

						}  // while (iy < 2)

					}  // for (int ix = 0; ix < n; ix++)

				}  // for (int i = 0; i <= np; i++)
			}
		}
	}
}
