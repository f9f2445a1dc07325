package egan.applets;

import egan.graphics.GraphicsUtils;
import egan.util.Utils;

import java.awt.Graphics;
import java.awt.Image;
import java.util.Random;

/**
 * Draws swarms of four-part wing polygons over a sky image and a sea shaded from wave slopes.
 */
public class Teranesia extends AnimatedApplet {
  private static final long serialVersionUID = 1L;
  
  boolean freeze = false;
  
  // unit size of the wing grid in 3-D space
  static final double wsize = 0.05;

  // maximum number of swarms
  int nSwarm = 3;
  
  // width/height in cells/2 of butterfly plot grid
  static final int nG = 18;
  /**
   * pos holds every kept grid point plus one end-marker row. The grid has 37 x 37 = 1369
   * candidates, so the points inside the outline must stay below nB.
   */
  static final int nB = 1296;
  
  // number of colour bands
  static final int nBands = 3;

  // 2-D wing outline
  double[][] wing = { {0,0}, {0,0.2}, {0.707, 1.25}, {1, 0.2} };

  // centre of wing outline
  double[] wCen = new double[2];

  // wing outlines shrunk towards the centre, one per swarm:
  double[][][] wR;

  // 3D projection vectors
  double[][] sxyz = { {-0.336773, 0.914965, 0.221631}, {0.392268, 0.350240, -0.849847}, {0.855336, 0.199298, 0.476935} };
  // {x, y, z, depth, swarm, colCos, colSin, scatter, gridX, gridY, random scatter factor}; the
  // factor is kept in the row, since the depth sort reorders the rows
  double[][] pos = new double[nB][11];

  // wave-lengths for R,G,B
  double[] wave = {701, 534.5, 422.5}; 

  int wL = wing.length;

  double thickness;
  double nsqm1;

  final int NPLANES = 2000;
  
  Image clouds;
  float[] nxcos, nxsin, nycos, nysin;
  float[] vpfactor;

  static final int NWAVES = 6;

  double[][] waves = new double[NWAVES][2];    // xy components of each wave-slope vector;

  @Override
  public boolean drawFrame(Graphics g, int w, int h, int ox, int oy, int frame, boolean redraw, boolean solid, int level, int turns) {
        
    int count = 0;
    final int xc = w / 2;
    final int yc = h / 2;
    final int npix = w * yc;
        
    // Every table below is built only on this call; later calls reuse them.
    boolean init = frameCount==1;
        
    if (init) {
      freeze = solid;
      nSwarm = freeze?1:3;
      if (!solid) {
        float[][] cloudParams = new float[NPLANES][3];  // each element holds values a,b,c
        float[] dSumA = new float[w+1];
        float[] dSumB = new float[w+1];
        float[] dSumD = new float[w+1];
        float maxDensity = 450;
        Random rnd = new Random();
        // generate random cloud picture:
        clouds = createImage(w, yc);
        Graphics cg = clouds.getGraphics();
        byte[] fPix = new byte[npix];
        float scale = 2f / (h - 5);
        // pre-compute cloud-sheet shapes
        for (int k = 0; k < NPLANES; k++) {
          float[] cloud = cloudParams[k];
          for (int i=0; i < 3; i++) {
            // a and b lie in [-1.5, 1.5) and c in [-3, 3).
            cloud[i] = (i==2?6:3) * (rnd.nextFloat() - 0.5f);
          }
        }
        int i0 = 0;
        for (int j = 0; j < yc; j++) {
          double lambda = 0.5 / (j - yc);
          double y = lambda / scale;
          float sumA = 0f;
          float sumB = 0f;
          float sumD = 0f;
          int i;
          for (i = 0; i < w; i++) {
            dSumD[i] = 0f;
            dSumB[i] = 0f;
            dSumA[i] = 0f;
          }
          for (int k = 0; k < NPLANES; k++) {
            float[] cloud = cloudParams[k];
            float ca = cloud[0];
            float cb = cloud[1];
            float cc = cloud[2];
            int ia = xc + (int) ((-1 - cb * y - cc) / ca / lambda);
            int ib = xc + (int) (( 1 - cb * y - cc) / ca / lambda);
            int ilo = Math.min(ia, ib);
            int ihi = Math.max(ia, ib);
            // These are running sums over columns. A plane already covering column 0 goes straight
            // into the sums; any other plane is added at ilo and removed at ihi, so a row costs
            // one pass over the planes plus one over the pixels. A plane reaching past w is never
            // removed.
            if (ilo < 0  && ihi >= 0) {
              sumA += ca;
              sumB += cb;
              sumD += cc;
            } else if (ilo >= 0 && ilo < w) {
              dSumA[ilo] += ca;
              dSumB[ilo] += cb;
              dSumD[ilo] += cc;
            }
            if (ihi >= 0 && ihi < w) {
              dSumA[ihi] -= ca;
              dSumB[ihi] -= cb;
              dSumD[ihi] -= cc;
            }
          }
          for (i = 0; i < w; i++) {
            double x = scale * (i - xc);
            float density = (float) (sumA * x + sumB * y + sumD) / maxDensity + 0.5f;
            float dd = (density < 0 ? 0 : (density > 1 ? 1 : density));
            // ci runs 0..5; the groups 0..2, 3 and 4..5 map to three palette indices.
            int ci = (int)(5.99 * dd);
            fPix[i0++] = (byte) (ci < 3 ? 5 : (ci < 4 ? 215 : 172));
            // A change recorded at column i takes effect from column i + 1.
            sumA += dSumA[i];
            sumB += dSumB[i];
            sumD += dSumD[i];
          }
        }
        GraphicsUtils.drawPix(this, cg, fPix, w, yc, w, 0, 0);
        cg.dispose();
        // generate random waves:
        for (int i = 0; i < NWAVES; i++) {
          for (int j = 0; j < 2; j++) {
            waves[i][j] = 3 * (Math.random() - 0.5f);
          }
        }
      }

      // Roughly 13,400 to 20,150. refInd in [1.4, 1.6) gives nsqm1 between 0.96 and 1.56.
      thickness = Math.PI * wave[1] * (8 + 4 * Math.random());
      double refInd = 1.4 + 0.2 * Math.random();
      nsqm1 = refInd * refInd - 1;   

      // calculate centre of (assumed convex) [x,y] wing shape:
      wCen[0] = 0;  wCen[1] = 0;
      for (int i = 0; i < wL; i++) {
        for (int j = 0; j < 2; j++) {
          // Vertex mean, (0.427, 0.4125) for the default wing.
          wCen[j] += wing[i][j] / wL;
        }
      }
      // shrink wings towards the centre for each swarm:
      wR = new double[3][wL][2];
     
      for (int sw = 0; sw < 3; sw++) {
        // Outline 0 is the full wing; outlines 1 and 2 are shrunk a third and two thirds of the
        // way to the centre.
        double wt = sw / 3.;
        double wtInv = 1 - wt;
        for (int k = 0; k < wL; k++) {
          for (int l = 0; l < 2; l++) {
            wR[sw][k][l] = wtInv * wing[k][l] + wt * wCen[l];
          }
        }          
      }
      // collect grid positions inside the wing outline:
      int sw;
      for (int i = -nG; i <= nG; i++) {
        for (int j = -nG; j <= nG; j++) {
          // The grid is turned 45 degrees, and x and y span +-1.8.
          double x = (i - j) * wsize;
          double y = (i + j) * wsize;
          double ax = Math.abs(x);
          double ay = Math.abs(y);
          boolean OK = true;
          // sw ends as the index of the first outline that does not contain the point
          for (sw = 0; sw < 3; sw++) {
            // check inside polygon
            // (no need to check if outside, since negative x,y indices just reflections
            for (int k = 0; k < wL; k++) {
              double[] p1 = wR[sw][k];
              double[] p2 = wR[sw][(k + 1) % wL];
              if ((ax - p1[1]) * (p2[0] - p1[0]) - (ay - p1[0]) * (p2[1] - p1[1]) > 0) {
                OK = false;
                break;
              }
            }
            if (!OK) break;
          }
          // sw counts the nested outlines holding the point, 1..3 for kept points. Since a stored
          // value is never 0, 0 can mark the list end.
          if (sw > 0) {
            // For x < 0 this ranges from e^-2.6 = 0.074 to e^-0.6 = 0.55, otherwise from e^-1.9 =
            // 0.15 to e^0.1 = 1.1.
            pos[count][10] = Math.exp(2 * Math.random() - (x < 0 ? 2.6 : 1.9));
            double[] pp = pos[count++];
            pp[4] = sw;
            pp[8] = x;
            pp[9] = y;
          }
        }
      }
      pos[count][4] = 0; // end marker
    }
        
    double frameAngle = frameA * frame;
    final double cosFrame = Math.cos(frameAngle);
    final double sinFrame = Math.sin(frameAngle);
    if (redraw && !solid) {
      g.drawImage(clouds, 0, 0, null);
          
      final double distance = 10; //z position of eye
      final double depth    = 10; //distance of virtual screen at yc
      final double depthsq  = depth * depth;
            
      byte[] fPix = new byte[npix];

      // These tables are filled only when init is true, so later sea frames need them built on
      // that call at the same w and h.
      if (init) {
        nxcos = new float[npix];
        nxsin = new float[npix];
        nycos = new float[npix];
        nysin = new float[npix];
        vpfactor = new float[npix];
      }
      float[] nxc = nxcos, nxs = nxsin, nyc = nycos, nys = nysin;
      float[] vpf = vpfactor;

      // perspective mapping for screen pixel at vertical height index j 0 -> yc:
      int i0 = 0;
      double scale = 2f / (h - 5);
      for (int j = 0; j < yc; j++) {
        // Row 0 is the horizon, where lambda = 2; the +5 keeps the divisor positive.
        double lambda = depth / (j + 5);     // depth-normalised screen height at j
        double y = lambda / scale * distance;
        double ysqzsq = y * y + depthsq;
        double yd = y + depth;
        // wave components which depend only on y along the screen height
        double[] ydot = new double[NWAVES];
        if (init) {
          for (int k = 0; k < NWAVES; k++) {
            ydot[k] = waves[k][1] * y;
          }
        }
        for (int i = 0; i < w; i++) {
          double x = lambda * (i - xc);
          double dp;
          if (init) {
            vpf[i0] = -0.707f / (float) Math.sqrt(x * x + ysqzsq);
            double nxC = 0;
            double nyC = 0;
            double nxS = 0;
            double nyS = 0;
            // generate a table of wave slopes:
            for (int k = 0; k < NWAVES; k++) {
              double wv0 = waves[k][0];
              double wv1 = waves[k][1];
              double a = ydot[k] + wv0 * x;
              double cp = Math.cos(a);
              double sp = Math.sin(a);
              // normal slope
              nxC += wv0 * cp;
              nyC += wv1 * cp;
              nxS += wv0 * sp;
              nyS += wv1 * sp;
            }
            nxc[i0] = (float) nxC;
            nyc[i0] = (float) nyC;
            nxs[i0] = (float) nxS;
            nys[i0] = (float) nyS;
          }
          // specular reflection according to light source and viewing positions:
          double nx = cosFrame * nxc[i0] - sinFrame * nxs[i0];
          double ny = cosFrame * nyc[i0] - sinFrame * nys[i0];
          // vpfactor precomputed to save time:
          dp = vpf[i0] * (yd - 2 * (x * nx + y * ny - depth) * (ny - 1) / (1 + nx * nx + ny * ny));
          fPix[i0++] = (byte) (dp > .8 ? 214 : (dp < -.75 ? 3 : 10));
        }
      }

      GraphicsUtils.drawPix(this, g, fPix, w, yc, w, 0, yc);
    } else {
      // hint to garbage collector, especially if sizes have changed:
      nxcos = nxsin = nycos = nysin = null;
      vpfactor = null;
    }

    // With nframes = 100 and frameCount = 250 this gives swarm 2.
    int swarm = (int) ((frameCount - 1L) / nframes);

    butterflies(g, frame, swarm, frameAngle, w, h);

    return 
      // false after the last frame of the last swarm:
      !(swarm == nSwarm - 1 && frame == nframes - 1);
        
  }

  private void butterflies(Graphics g, int frame, int swarm, double frameAngle, int w, int h) {
    // projected screen x,y of the current wing polygon:
    int[][] xy = new int[2][wL];
    final int xc = w / 2;
    final int yc = h / 2;
    
    double[] cfa = new double[6];
    double[] sfa = new double[6];

    double low = 1e10, high = -1e10;

    double[] vs = new double[3];

    // control parameters for swarm progress:
    double delta = freeze?0.65:swarm + (double)frame / nframes;
    // delta grows from 0 to nSwarm, so ee falls from 1 to 0.067 at delta 1 and 0.0045 at delta 2,
    // and the random scatter q1 fades.
    double ee = freeze?0.003:Math.exp(-2.7 * delta);

    for (int i = 0; i < 6; i++) {
      // Entries 0 and 1 tilt the wing on each side of x = 0. Entries 2..5 are picked by fai, which
      // needs length 6.
      double aa = frameAngle + 0.3 * i;
      double fa = freeze?0.4*(2.5+Math.sin(frameAngle)):0.75 * (0.4 + Math.sin(aa * (i < 2 ? 1 : 2)));
      cfa[i] = Math.cos(fa);
      sfa[i] = Math.sin(fa);
    }

    int count;
    
    for (count = 0; count < nB; count++) {
      double[] pp = pos[count];
      // end marker:
      if (pp[4] == 0) {
        break;
      }
      double x = pp[8];
      double y = pp[9];
      int wsn = (x<0)?0:1;
      double q1 = ee * pp[10];                  // +ve random q1 component added along axis to old positions
      double q2 = 1 - q1;
      pp[0] = -3.6 * delta + x * q2 + q1 * (30 * Math.abs(x) - 1.5) + 2.1;
      pp[1] = (pp[5] = cfa[wsn]) * y + q1 * (y < 0 ? -2 : 2);
      pp[2] = (pp[6] = sfa[wsn]) * Math.abs(y) * (1 - ee) + (freeze?-0.5:0);
      // depth along the viewing direction:
      double o = 0;
      for (int l = 0; l < 3; l++) {
        o += pp[l] * sxyz[2][l];
      }
      pp[3] = o;
      pp[5] = q2 * cfa[wsn];
      pp[6] = q2 * (y < 0 ? 1 : -1) * sfa[wsn];
      pp[7] = q1;
      low  = (o < low  ? o : low );
      high = (o > high ? o : high);
      
    }

    // sort wings by depth so we can use painter's alg:
    Utils.qs(3, pos, 0, count-1, low, high);
    
    int pci = -1;
    
    for (int n = 0; n < count; n++) {
      final double[] pp = pos[n];
      // perspective depth ratio depends on distance
      final double o = (4 - pp[3]) / 3.5;
      if (o <= 0.1) { // skip wings too close to the eye
        continue;
      }
      final double q1 = pp[7];
      for (int j = -1; j <= 1; j += 2) {
        for (int m = -1; m <= 1; m += 2) {
          // fai is 2..5: n % 3 adds 0..2 and m adds 0 or 1.
          int fai = 2 + n % 3 + (m+1)/2;
          double cfaS = cfa[fai];
          double sfaS = sfa[fai];
          double colCos = q1 * cfaS + pp[5];
          double colSin = -q1 * j * sfaS + pp[6];
          int np = 0;
          for (int i = 0; i < wL; i++) {
            // The first vertex is always kept. The short circuit means zz[np-1] is read only once
            // np > 0.
            boolean adv = (i==0); // points must move at least 1 pixel
            double[] qq={pp[0]+m*wing[i][1]*wsize,pp[1]+j*cfaS*wing[i][0]*wsize,pp[2]+sfaS*wing[i][0]*wsize};
            // project 3-D position onto the screen
            for (int k = 0; k < 2; k++) {
              final int[] zz = xy[k];
              zz[np] = xc;
              for (int l = 0; l < 3; l++) {
                zz[np] += (int)(xc * qq[l] * sxyz[k][l] / o);
              }
              if (!adv && zz[np] != zz[np-1]) {
                adv = true;
              }
            }
            // A vertex on the same pixel as the last kept one is overwritten by the next.
            if (adv) {
              np++;
            }
            if (i == 2) { // wing colour from thin-film interference at the third vertex
              int ci = 0;
              // Only points inside exactly two outlines get the interference colour; all others
              // use 0.
              if (pp[4] == 2) {
                double vsn = 0;
                for (int l = 0; l < 3; l++) {
                  vs[l] = 4 * sxyz[2][l] - qq[l];
                  vsn += vs[l] * vs[l];
                }
                double cai = vs[1] * colSin + vs[2] * colCos;
                double dist = thickness * Math.sqrt(nsqm1 + cai * cai / vsn);
                for (int l = 0; l < nBands; l++) {
                  float mag = (float) Math.sin(dist / wave[l]);
                  // Each band adds a base-6 digit 0..5, so ci reaches 215. Squared magnitudes 1, 0
                  // and 0.4 give 5*36 + 0 + 2 = 182.
                  ci = 6 * ci + Math.round(mag * mag / .2f);
                }
              }
              // -1 forces the first setColor; afterwards it runs only when the colour changes.
              if (ci != pci) {
                g.setColor(GraphicsUtils.HTMLcolour(ci));
                pci = ci;
              }
            }
          }
          int x1 = xy[0][0];
          int y1 = xy[1][0];
          // np is at least 1 here, so a closing point equal to the first can be dropped.
          if (np > 1 && x1 == xy[0][np-1] && y1 == xy[1][np-1]) {
            np--;
          }
          // One point draws a single dot.
          if (np < 3) {
            g.drawLine(x1, y1, xy[0][np-1], xy[1][np-1]);
          } else {
            g.fillPolygon(xy[0], xy[1], np);
          }
        }
      }
    }
  }
}
