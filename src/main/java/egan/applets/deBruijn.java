/*
 * Draws scrolling rhombus tilings by de Bruijn's multigrid construction. setup picks ng directions
 * with random offsets and precomputes per-pair tables. drawStrip finds each crossing of a line
 * from one grid with a line from another inside the visible strip. It turns each crossing into a
 * rhombus whose corners come from the indices of all grids at that point, and drawTile fills and
 * outlines it. The seed fixes directions, offsets and base hue, so a seed and dimension give the
 * same pattern.
 */
package egan.applets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.util.Random;

public class deBruijn extends ScrollingApplet
{
	private static final long serialVersionUID = 1L;

	int minD = 4;
	int maxD = 12;
	double coordWidth = 20;
	double inc;
	float bfac0 = .2f;
	double[] Gx, Gy, Gd;
	double[][] Dets;
	double marg;
	float[][] Tshape, Torient;
	float cfac;
	static final BasicStroke stroke = new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
	static final RenderingHints aaON = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
	GeneralPath rhomb = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 5);
	
	ScrollingApplet getNewApplet()
	{
		return new deBruijn();
	}	
	
	public void setup(long rseed, int dim)
	{
		Random r = new Random(rseed);
		int numD = maxD - minD + 1;
		// A positive dim wins; otherwise a negative mainParameter is replaced by a random
		// dimension in minD..maxD.
		if (dim > 0) mainParameter = dim;
		else if (mainParameter < 0)
		{
			mainParameter = minD + (int) (numD * r.nextDouble());
		}

		int ng = mainParameter;

		// n1 and n2 are the next and previous dimensions, wrapping within minD..maxD: for ng 12,
		// n1 is 4 and n2 is 11.
		n1 = minD + ((ng - minD) + 1) % numD;
		n2 = minD + ((ng - minD) + (numD - 1)) % numD;

		// Reseeding makes the geometry for a seed independent of whether a random dimension was
		// drawn above.
		r = new Random(rseed);

		Gx = new double[ng];
		Gy = new double[ng];
		Gd = new double[ng];

		// set up the ng fundamental directions

		double phase = 6 * r.nextDouble();
		double sA = Math.PI / ng;
		double hA = sA / 2;

		// Even ng steps by pi/ng across a half turn, odd ng by 2*pi/ng across a full turn: ng 4
		// gives 45-degree steps, ng 5 gives 72-degree steps.
		double theta = ((ng % 2) + 1) * sA;

		double norm = Math.sqrt(2.0 / ng);

		for (int k = 0; k < ng; k++)
		{
			double xg = norm * Math.cos(phase + theta * k);
			double yg = norm * Math.sin(phase + theta * k);
			Gx[k] = xg;
			Gy[k] = yg;
			Gd[k] = r.nextDouble();
		}

		// Margin in plane units added around the visible area, so tiles crossing the edges are
		// still generated.
		marg = .5 * norm / Math.sin(hA);

		// compute some constant matrices

		Tshape = new float[ng][ng];
		Torient = new float[ng][ng];
		Dets = new double[ng][ng];

		for (int fD = 0; fD < ng; fD++)
		{
			for (int eD = 0; eD < ng; eD++)
			{
				// compute the angle eD-fD;
				double xf = Gx[fD];
				double yf = Gy[fD];
				double xe = Gx[eD];
				double ye = Gy[eD];

				float t = (float) (Math.acos((xf * xe + yf * ye) / Math.sqrt((xf * xf + yf * yf)
						* (xe * xe + ye * ye))) / Math.PI);
				// t is the angle between the two directions over pi; Tshape is 0 for parallel and
				// 1 for perpendicular directions, and feeds the hue.
				Tshape[fD][eD] = 2f * Math.min(t, 1 - t);

				Torient[fD][eD] = (float) Math.abs(((Math.atan2(xf, yf) + Math.atan2(xe, ye)) / (2 * Math.PI)));

				// Cross product of the pair, used by drawStrip as the divisor when intersecting
				// one line from each grid.
				Dets[fD][eD] = ye * xf - xe * yf;
			}
		}

		cfac = r.nextFloat();

		// compute scaling

		double span0 = coordWidth / Math.sqrt(ng);
		// Plane units per pixel: with ng 4, span0 is 10 and inc is 1/30, so 300 pixels span 10
		// units.
		inc = span0 / 300;

		// if mouse is over the applet, we need to update
		// the pattern immediately
		if (mouseIN) mouseEntered(null);
	}

	public void drawStrip(Graphics g, int w, int top, int bottom, long yOffset, boolean init)
	{
		int halfWidth = w / 2;
		int halfHeight = (bottom - top) / 2;
		int centerY = top + halfHeight;
		float yy = 0;
		Graphics2D g2 = (Graphics2D) g;

		g2.setStroke(stroke);
		g2.addRenderingHints(aaON);
		float[] xp = new float[4];
		float[] yp = new float[4];

		if (init)
		{
			thisSeed = new Random().nextLong();
			setup(thisSeed, -1);
		}

		int ng = mainParameter;
		double[] gx = Gx;
		double[] gy = Gy;
		double[] gd = Gd;
		double[][] dets = Dets;
		float[][] tshape = Tshape;
		float[][] torient = Torient;

		g.setColor(Color.black);
		g.fillRect(0, top, w, bottom - top);

		double xm1 = halfWidth * inc + marg;
		double xm0 = -xm1;
		double ym1 = (yOffset + halfHeight) * inc + marg;
		double ym0 = (yOffset - halfHeight) * inc - marg;

		double[] xm = new double[]
		{ xm0, xm1 };
		double[] ym = new double[]
		{ ym0, ym1 };

		// make valid coordinates lists
		double[] xep = new double[2];
		double[] yep = new double[2];

		for (int eD = 0; eD < ng; eD++)
		{
			float[] tse = tshape[eD];
			float[] toe = torient[eD];

			double xe = gx[eD];
			double ye = gy[eD];
			double de = gd[eD] + 0.5;

			// figure out what the range of eV is
			int lc = Integer.MAX_VALUE;
			int uc = Integer.MIN_VALUE;

			for (int j = 0; j < 2; j++)
			{
				for (int i = 0; i < 2; i++)
				{
					// Line eV of grid eD satisfies xe*x + ye*y = eV - de; the corners' projections
					// bound which indices can cross the region.
					int k = (int) Math.ceil(xe * xm[i] + ye * ym[j] + de);
					if (k < lc) lc = k;
					if (--k > uc) uc = k;
				}
			}

			for (int eV = lc; eV <= uc; eV++)
			{
				double ae = eV - de;

				// make coordinates valid for this specific value of eV

				int nn = 0;
				// Finds where this line enters and leaves the region by testing the vertical edges
				// for a y in range and the horizontal edges for an x in range.
				for (int ii = 0; ii < 2 && nn < 2; ii++)
				{
					double x = xm[ii];
					double y = (ae - gx[eD] * x) / gy[eD];

					if (y >= ym0 && y <= ym1)
					{
						xep[nn] = x;
						yep[nn++] = y;
						if (nn == 2) break; // ** found both: time to bail **
					}
					y = ym[ii];
					x = (ae - gy[eD] * y) / gx[eD];
					if (x >= xm0 && x <= xm1)
					{
						xep[nn] = x;
						yep[nn++] = y;
					}

				}

				double xep0 = xep[0];
				double xep1 = xep[1];
				double yep0 = yep[0];
				double yep1 = yep[1];

				for (int fD = eD + 1; fD < ng; fD++)
				{
					float tsef = tse[fD];
					float toef = toe[fD];

					double xf = gx[fD];
					double xfae = xf * ae;
					double yf = gy[fD];
					double yfae = yf * ae;
					double df = gd[fD] + 0.5;
					double dd = dets[eD][fD];

					// same as above -- for (eV, *)

					int lc0 = (int) Math.ceil(xf * xep0 + yf * yep0 + df);
					int uc0 = (int) Math.floor(xf * xep1 + yf * yep1 + df);
					// If the projection falls along the segment, flip to the integers between the
					// ends: 5.3 and 2.7 give 6 and 2, flipped to 3..5.
					if (uc0 < lc0)
					{
						int k = lc0;
						lc0 = uc0 + 1;
						uc0 = k - 1;
					}

					for (int fV = lc0; fV <= uc0; fV++)
					{
						double af = fV - df;

						// Cramer's rule on the two line equations gives their crossing point.
						double x = (yfae - ye * af) / dd;
						double y = (xe * af - xfae) / dd;

						// compute residual offset
						double xs = 0.0;
						double ys = 0.0;

						for (int m = 0; m < ng; m++)
						{
							if (m == eD || m == fD) continue;
							double z, gxm, gym, gdm;

							gxm = gx[m];
							gym = gy[m];
							gdm = gd[m];

							// Index of the strip of grid m containing the crossing, less its
							// offset; the weighted sum places the tile in the tiling.
							z = Math.floor(gxm * x + gym * y + gdm + 0.5) - gdm;

							// use offsets instead of coords...
							xs = xs + z * gxm;
							ys = ys + z * gym;
						}

						// iterate over the vertices
						for (int m = 0; m < 4; m++)
						{
							// Integer halving subtracts (0,0), (0,1), (1,1), (1,0) from the e and
							// f values, so the vertices go round a rhombus with sides along
							// directions eD and fD.
							double ee = ae + 0.5 - m / 2;
							double ff = af + 0.5 - ((m + 1) % 4) / 2;

							// compute vertex location in x-y space
							double xa = xs + ee * xe + ff * xf;
							double ya = ys + ee * ye + ff * yf;
							xp[m] = (float) (halfWidth + xa / inc);
							yp[m] = (float) (centerY + ya / inc - yOffset);

							if (m == 0) yy = (float) ya;
						}

						// **** COMPUTE RGB FROM f(x, y, E[eD], E[fD]) ****

						float sfac1 = (float) (1.0 - Math.sin(yy / 171.0)) / 2f;
						float bfac = bfac0 + (1f - bfac0) * sfac1;

						Color col = new Color(Color.HSBtoRGB((cfac + tsef + (yy / 111)) % 1.0F, 0.7f
								* sfac1 + 0.3F, bfac * toef + (1f - bfac)));

						drawTile(g2, xp, yp, col, eD, fD, eV, fV);

					} // fV
				} // fD
			} // eV
		} // eD

	}

	public void drawTile(Graphics2D g2, float[] xp, float[] yp, Color col, int eD, int fD, int eV, int fV)
	{
		// The shared path is cleared before each tile's four vertices are added.
		rhomb.reset();
		for (int m = 0; m < 4; m++)
		{
			if (m == 0) rhomb.moveTo(xp[m], yp[m]);
			else rhomb.lineTo(xp[m], yp[m]);
		}
		rhomb.closePath();

		g2.setPaint(col);
		g2.fill(rhomb);

		g2.setPaint(Color.black);
		g2.draw(rhomb);

	}
	
}
