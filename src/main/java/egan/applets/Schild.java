/*
 * Renders an animated 3D scene: a starfield in the upper half of the frame and a lattice of
 * shrunken tetrahedra on a plane that ripples with a circular wave, seen in perspective from vp.
 * On frame 0, drawFrame builds the star image, the six template tetrahedra of one lattice cell,
 * their face adjacency in net, and a table of the lattice copies that land on screen, each linked
 * to its neighbours across its faces. Every redraw then re-ripples the stored z values, gives each
 * face a sign from its orientation relative to vp, projects the vertices with screenCoords, and
 * paints the tetrahedra in rounds. The tables built on frame 0 are fields that all later frames
 * read.
 */
package egan.applets;

import egan.graphics.GraphicsUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

public class Schild extends AnimatedApplet
{
   private static final long serialVersionUID = 1L;
   Image stars;
   /**
    * Viewpoint in world coordinates, used both for projection and for the sign of each face.
    */
   final double[] vp = { 4.0, 0.0, +4.5 };
   /**
    * Rows give the camera axes in world terms: screen x follows world y, screen y follows world
    * -z, and depth follows world -x.
    */
   final double[][] sxyz = { { 0.0, +1.0, 0.0 }, { 0.0, 0.0, -1.0 }, { -1.0, 0.0, 0.0 } };
   final double xLo = -18.0, xHi = -2.0, xClose = -6.0, xCen = -10.0, zPerturb = 0.5;

   /**
    * Lattice vectors of the cell. Each has length √3 (1.5² + 0.866² = 3), and so does each
    * difference between them, so the tetrahedron on corners 0, 1, 2, 4 is regular before
    * shrinking.
    */
   double[][] ijk = {
       { -1.5, 0.866025, 0.0 },
       { -1.5, -0.866025, 0.0 },
       { -1.0, 0.0, 1.41421 } };
   /**
    * Corner numbers of the six tetrahedra in one cell: bit k of a corner number means ijk[k] is
    * added, so corner 7 is the sum of all three vectors.
    */
   int[][] tetraVertexNos =
   {
      { 0, 1, 2, 4 },
      { 6, 3, 7, 5 },
      { 5, 4, 6, 2 },
      { 6, 5, 2, 3 },
      { 1, 2, 4, 5 },
      { 1, 2, 5, 3 } };
   /**
    * Face L lists the three vertex indices other than L, so each face lies opposite the vertex
    * with its own index.
    */
   int[][] faces = { { 3, 2, 1 }, { 3, 0, 2 }, { 3, 1, 0 }, { 0, 1, 2 } };

   /**
    * Six template tetrahedra; slots 0 to 3 hold the vertices and slot 4 the centroid.
    */
   double[][][] tetras = new double[6][5][3];
   /**
    * For each template and face: the neighbouring template, a signed lattice direction (0 for the
    * same cell, ±1..3 for a step along ijk[|d|-1]), and the neighbour's face index.
    */
   int[][][] net = new int[6][4][3];

   /**
    * Capacity of the tetrahedron tables and the marker for "no neighbour"; it fits in a short.
    */
   static final int NO_LINK = 2000;
   /**
    * Per kept tetrahedron, four rows of three shorts. On creation, column 0 holds the cell indices
    * and the template number; these are later overwritten per face with neighbour index, neighbour
    * face and face sign.
    */
   short[][][] tetraList = new short[NO_LINK][][];
   /**
    * Vertex x and y plus the current z; someFaces entries carry four extra slots for points where
    * links cross faces.
    */
   double[][][] vertexList = new double[NO_LINK][][];
   /**
    * Unrippled z of the five points of each tetrahedron.
    */
   double[][] zList = new double[NO_LINK][5];
   short[][] sx, sy;
   short[] sc = new short[2];
   short[] drawList;
   boolean[] drawn;

   static final byte allFaces = 0, someFaces = 1, noFaces = 2;
   /**
    * Per tetrahedron, one of allFaces, someFaces or noFaces.
    */
   byte[] drawTet = new byte[NO_LINK];

   int ntet;

   @Override
   public boolean drawFrame(Graphics g, int w, int h, int ox, int oy, int frame, boolean redraw, boolean solid,
         int level, int turns)
   {
      if (redraw)
      {
         int xc = w / 2;
         int yc = h / 3;
         double[] tvec = new double[3];
         double[][] tetra;
         double[] xyz;
         double x, y, r;
         double[] e1 = new double[3];
         double[] e2 = new double[3];
         double[] norm;
         double nd, nd2;
         int[] tL;
         int v1;
         int offs;
         int i2, j2, k2;

         Graphics starGraphics;
         int[] tx = new int[4], ty = new int[4];

         int i, j, k, m, n, v, t, L;
         int total_drawn;
         boolean ok;
         int ndraw;
         int[] vNos = new int[3];
         double[] pc = new double[3];
         // One-time setup; everything built here is kept in fields and reused by later frames.
         if (frame == 0)
         {
            canRedraw = false;
            stars = createImage(w, h);
            starGraphics = stars.getGraphics();
            starGraphics.setColor(Color.black);
            starGraphics.fillRect(0, 0, w, h);

            // Pixel grid for the top half only; entries stay null where no star lands.
            int[][][] starRGB = new int[w][h / 2][];
            int starTotal = 15 * w;
            double n1, n2;
            double[] radii = { 4.1, 3.7, 3.3, 2.2, 1.7, 1.2, 0.1 };
            // Star budget per radius class. The loop below takes count+1 stars from each class
            // before moving on, so for w = 600 it gives 3, 3, 3, 11, 41 and 401 stars, and the
            // rest at radius 0.1.
            int[] counts = { w / 300, w / 300, w / 300, w / 60, w / 15, 2 * w / 3, starTotal };
            double bri;
            float sat;

            int countIdx = 0;

            for (i = 0; i < starTotal; i++)
            {
               n1 = w * Math.random();
               n2 = h * Math.random() / 2;
               sat = (float) (0.25 * Math.random());
               // A class is left only once its counter has gone below zero; the last class holds
               // starTotal, so countIdx stays in bounds.
               while (counts[countIdx]-- < 0)
               {
                  countIdx++;
               }
               r = radii[countIdx];
               // Tiny stars get random brightness; larger ones are at full brightness.
               bri = r > 0.5 ? 1.0 : Math.random();
               if (r <= 0.5 || r >= 3 || Math.random() >= 0.5)
               {
                  GraphicsUtils.gaussianDisk(starRGB, n1, n2, 2 * r, (float) Math.random(), sat,
                        (float) bri);
               }
               else
               {
                  double area = Math.PI * r * r;
                  // Keeps total light about constant for disks under one pixel in area; for the
                  // listed radii of 1.2 to 2.2 the area exceeds 1, so the factor is 1.
                  double bfac = area < 1.0 ? 1.0 / area : 1.0;
                  GraphicsUtils.uniformDisk(starRGB, n1, n2, r, (float) Math.random(), sat,
                        (float) (bfac * bri), 4);
               }
            }
            for (int ix = 0; ix < w; ix++)
               for (int jy = 0; jy < h / 2; jy++)
               {
                  int[] col = starRGB[ix][jy];
                  if (col != null)
                  {
                     // Overlapping disks can sum past 255, so each channel is clamped.
                     starGraphics.setColor(new Color(
                           Math.min(255, col[0]),
                           Math.min(255, col[1]),
                           Math.min(255, col[2])));
                     starGraphics.drawLine(ix, jy, ix, jy);
                  }
               }

            // The x range of the template centroids bounds the lattice search below; here the
            // centroids run from -3 to -1.
            double tcxMin = Double.POSITIVE_INFINITY;
            double tcxMax = Double.NEGATIVE_INFINITY;
            for (i = 0; i < 6; i++)
            {
               tetra = tetras[i];
               int[] vertexNos = tetraVertexNos[i];
               for (m = 0; m < 3; m++)
               {
                  double cen = 0.0;
                  for (j = 0; j < 4; j++)
                  {
                     xyz = tetra[j];
                     xyz[m] = 0.0;
                     for (k = 0; k < 3; k++)
                     {
                        // Builds corner m from the bits of its corner number.
                        if ((vertexNos[j] & (1 << k)) != 0) xyz[m] += ijk[k][m];
                     }
                     cen += xyz[m];
                  }
                  cen /= 4.0;
                  // Shrink each tetrahedron towards its centre
                  for (j = 0; j < 4; j++)
                  {
                     tetra[j][m] = 0.75 * tetra[j][m] + 0.25 * cen;
                  }
                  // Shrinking toward the centre leaves the centroid unchanged, so it is stored
                  // afterwards.
                  tetra[4][m] = cen;
                  if (m == 0)
                  {
                     tcxMin = Math.min(tcxMin, cen);
                     tcxMax = Math.max(tcxMax, cen);
                  }
               }
            }

            // fmap[i][j][m] is a bitmask of the corner numbers on face j of template i; m = 1..3
            // gives the same face with bit m-1 of each corner toggled.
            int[][][] fmap = new int[6][4][4];

            for (i = 0; i < 6; i++)
            {
               for (j = 0; j < 4; j++)
               {
                  for (m = 0; m < 4; m++)
                  {
                     v = 0;
                     for (k = 0; k < 3; k++)
                     {
                        // For m = 0 the shift distance is -1, which Java masks to 31, so XOR with
                        // 1 << 31 leaves the low five bits as they are and the untranslated mask
                        // results.
                        v |= 1 << (tetraVertexNos[i][faces[j][k]] ^ (1 << (m - 1)));
                     }
                     fmap[i][j][m] = v;
                  }
               }
            }
            // Find, for each face, the tetrahedron and face that share it
            for (i = 0; i < 6; i++)
            {
               for (j = 0; j < 4; j++)
               {
                  int[] neighbor = net[i][j];
                  for (i2 = 0; i2 < 6; i2++)
                  {
                     if (i2 != i)
                        for (j2 = 0; j2 < 4; j2++)
                        {
                           for (k2 = 0; k2 < 4; k2++)
                           {
                              // Matches face j of template i against face j2 of another template,
                              // as is or translated along one lattice direction; if several match,
                              // the last one found is kept.
                              if (fmap[i][j][0] == fmap[i2][j2][k2])
                              {
                                 neighbor[0] = i2;
                                 // A translated mask larger than the plain one means the toggled
                                 // bit was set, which gives the sign of the step; k2 = 0 always
                                 // yields offset 0.
                                 neighbor[1] = (fmap[i2][j2][k2] > fmap[i2][j2][0] ? 1 : -1) * k2;
                                 neighbor[2] = j2;
                              }
                           }
                        }
                  }
               }
            }
            int iHalf = 20;
            int jHalf = 20;
            int kHalf = 2;
            int iRange = 2 * iHalf + 1;
            int jRange = 2 * jHalf + 1;
            int kRange = 2 * kHalf;
            // Maps cell indices and template number to an index in tetraList, or NO_LINK. k runs
            // over offsets -2 to 1 from kHalf.
            short[][][][] tetraNum = new short[iRange][jRange][kRange][6];
            for (i = 0; i < iRange; i++)
            {
               for (j = 0; j < jRange; j++)
               {
                  for (k = 0; k < kRange; k++)
                  {
                     for (n = 0; n < 6; n++)
                     {
                        tetraNum[i][j][k][n] = NO_LINK;
                     }
                  }
               }
            }
            ntet = 0;
            for (j = 0; j < jRange; j++)
            {
               for (k = 0; k < kRange; k++)
               {
                  // y here holds the x offset contributed by the j and k vectors.
                  y = (j - jHalf) * ijk[1][0] + (k - kHalf) * ijk[2][0];
                  double xx1 = (xLo - tcxMax - y) / ijk[0][0];
                  double xx2 = (xHi - tcxMin - y) / ijk[0][0];
                  double xxa = Math.min(xx1, xx2);
                  double xxb = Math.max(xx1, xx2);
                  // Solves for the i values whose centroids can fall between xLo and xHi;
                  // ijk[0][0] is negative, hence min and max. For y = 0: xx1 = (-18+1)/-1.5 ≈
                  // 11.33 and xx2 = (-2+3)/-1.5 ≈ -0.67, so i runs from 19 to 32.
                  int iLo = Math.max(0, iHalf + (int) Math.floor(xxa));
                  int iHi = Math.min(2 * iHalf, iHalf + (int) Math.ceil(xxb));
                  for (i = iLo; i <= iHi; i++)
                  {
                     for (m = 0; m < 3; m++)
                     {
                        tvec[m] = (i - iHalf) * ijk[0][m] + (j - jHalf) * ijk[1][m] + (k - kHalf)
                              * ijk[2][m];
                     }
                     for (n = 0; n < 6; n++)
                     {
                        x = tetras[n][4][0] + tvec[0];
                        // Exact test per template, since the i range was widened with the extreme
                        // centroids.
                        if (x <= xLo || x >= xHi) continue;
                        // Only the top layer (k = kHalf+1) is kept everywhere; lower layers are
                        // kept only nearer than xClose.
                        if (k == kHalf + 1 || x > xClose)
                        {
                           // Keep the tetrahedron if any vertex, displaced up or down, lands on screen
                           ok = false;
                           for (v1 = 0; v1 < 4; v1++)
                           {
                              for (m = 0; m < 3; m++)
                                 pc[m] = tetras[n][v1][m] + tvec[m];
                              for (m = 0; m < 2; m++)
                              {
                                 // Tests z+0.5 and then z-0.5, bracketing the ±0.5 ripple applied
                                 // each frame.
                                 if (m == 0)
                                    pc[2] += zPerturb;
                                 else
                                    pc[2] -= 1;
                                 screenCoords(pc, sc, xc, yc);
                                 if (sc[0] >= 0 && sc[0] < w && sc[1] >= 0 && sc[1] < h)
                                 {
                                    ok = true;
                                    break;
                                 }
                              }
                              if (ok) break;
                           }
                           if (ok)
                           {
                              tetraList[ntet] = new short[][] { { (short) i, 0, 0 }, { (short) j, 0, 0 }, { (short) k, 0, 0 }, { (short) n, 0, 0 } };
                              tetraNum[i][j][k][n] = (short) ntet;
                              // Layers below kHalf get no faces; templates 3 to 5 near the xHi
                              // edge draw only some faces and gain crossing points.
                              drawTet[ntet] = (k < kHalf) ? noFaces
                                    : (x + 0.75 > xHi && n > 2) ? someFaces
                                          : allFaces;
                              vertexList[ntet] = new double[drawTet[ntet] == someFaces ? 9
                                    : 5][3];
                              for (v1 = 0; v1 < 5; v1++)
                              {
                                 // Only x and y are stored here; z is rebuilt every frame from
                                 // zList.
                                 for (m = 0; m < 2; m++)
                                    vertexList[ntet][v1][m] = tetras[n][v1][m] + tvec[m];
                                 zList[ntet][v1] = tetras[n][v1][2] + tvec[2];
                              }
                              ntet++;
                           }
                        }
                     }
                  }
               }
            }
            for (m = 0; m < ntet; m++)
            {
               // Cell indices and template number are copied out first because the loop below
               // overwrites column 0 of these same rows.
               tL = new int[3];
               for (i = 0; i < 3; i++)
                  tL[i] = tetraList[m][i][0];
               n = tetraList[m][3][0];
               for (L = 0; L < 4; L++)
               {
                  short[] tml = tetraList[m][L];
                  int[] neighbor = net[n][L];
                  offs = neighbor[1];
                  int[] li = new int[3];
                  for (i = 0; i < 3; i++)
                  {
                     li[i] = tL[i] + (1 + i == Math.abs(offs) ? (offs < 0 ? -1 : 1) : 0);
                  }
                  i = li[0];
                  j = li[1];
                  k = li[2];
                  // A neighbour outside the grid, or one in it that was not kept, leaves the face
                  // with NO_LINK.
                  tml[0] = (i < 0 || i >= iRange || j < 0 || j >= jRange || k < 0 || k >= kRange) ? (short) NO_LINK
                        : tetraNum[i][j][k][neighbor[0]];
                  tml[1] = (short) neighbor[2];
               }
            }
            sx = new short[ntet][];
            sy = new short[ntet][];
            drawList = new short[ntet];
            drawn = new boolean[ntet];
         }
         // Ripple the z coordinates with a circular wave centred on xCen
         for (m = 0; m < ntet; m++)
         {
            double[][] vm = vertexList[m];
            for (v = 0; v < 5; v++)
            {
               double[] vml = vm[v];
               x = vml[0];
               y = vml[1];
               r = Math.sqrt((x - xCen) * (x - xCen) + y * y);
               // Ripple of wavelength 4 and amplitude 0.5 in r; its phase moves by frameA each
               // frame.
               vml[2] = zList[m][v] + 0.5 * Math.sin(2 * Math.PI * r / 4.0 - frameA * frame);
            }
         }
         for (m = 0; m < ntet; m++)
         {
            double[][] vm = vertexList[m];
            double[] tetCen = vm[4];
            for (L = 0; L < 4; L++)
            {
               int[] faceVerts = faces[L];
               double[] V0 = vm[faceVerts[0]];
               double[] V1 = vm[faceVerts[1]];
               double[] V2 = vm[faceVerts[2]];
               short[] tml = tetraList[m][L];
               for (i = 0; i < 3; i++)
               {
                  e1[i] = V1[i] - V0[i];
                  e2[i] = V2[i] - V0[i];
               }
               // Face normal as e1 × e2; its dot product with V0 - vp gives the face's sign.
               norm = new double[] {
                   e1[1] * e2[2] - e1[2] * e2[1],
                   e1[2] * e2[0] - e1[0] * e2[2],
                   e1[0] * e2[1] - e1[1] * e2[0] };
               nd = 0.0;
               for (i = 0; i < 3; i++)
                  nd += norm[i] * (V0[i] - vp[i]);
               tml[2] = (short) (nd < 0 ? -1 : 1);
               // For someFaces tetrahedra with a linked neighbour, finds where the segment between
               // the two centroids meets this face's plane.
               if (drawTet[m] == someFaces && (n = tml[0]) != NO_LINK)
               {
                  // Point where the line joining the two centres crosses this face
                  nd = nd2 = 0.0;
                  double[] otherCen = vertexList[n][4];
                  for (i = 0; i < 3; i++)
                  {
                     nd += norm[i] * (V0[i] - tetCen[i]);
                     nd2 += norm[i] * (otherCen[i] - tetCen[i]);
                  }
                  // nd becomes the fraction t along that segment, and the crossing point is
                  // (1-t)·centre + t·other centre.
                  nd /= nd2;
                  for (i = 0; i < 3; i++)
                     vm[5 + L][i] = (1.0 - nd) * tetCen[i] + nd * otherCen[i];
               }
            }
            int lvm = vm.length;
            // The vertex count of a tetrahedron never changes, so its screen arrays are allocated
            // once.
            if (sx[m] == null)
            {
               sx[m] = new short[lvm];
               sy[m] = new short[lvm];
            }
            for (L = 0; L < lvm; L++)
            {
               screenCoords(vm[L], sc, xc, yc);
               sx[m][L] = sc[0];
               sy[m][L] = sc[1];
            }
         }
         g.drawImage(stars, 0, 0, null);
         GraphicsUtils.setAA(g);

         total_drawn = 0;
         for (i = 0; i < ntet; i++)
            drawn[i] = false;
         // Draw a tetrahedron only once every neighbour in front of it has been drawn
         while (total_drawn < ntet)
         {
            ndraw = 0;
            for (i = 0; i < ntet; i++)
            {
               if (!drawn[i])
               {
                  ok = true;
                  for (j = 0; j < 4; j++)
                  {
                     short[] tij = tetraList[i][j];
                     // Tetrahedron i waits while any undrawn neighbour lies across a face whose
                     // sign is negative here and positive on the neighbour's side; tij[1] is the
                     // neighbour's face index.
                     if (tij[2] < 0 && (t = tij[0]) != NO_LINK && !drawn[t]
                           && tetraList[t][tij[1]][2] > 0)
                     {
                        ok = false;
                        break;
                     }
                  }
                  if (ok)
                  {
                     drawList[ndraw++] = (short) i;
                  }
               }
            }

            for (m = 0; m < ndraw; m++)
            {
               v = drawList[m];
               drawn[v] = true;
               total_drawn++;
               byte draw = drawTet[v];
               short[] sxv = sx[v];
               short[] syv = sy[v];
               // Three passes: faces with sign -1, then centre dot and links, then faces with sign
               // +1, which thus paint over the rest.
               for (i = -1; i <= 1; i++)
               {
                  int ix = 0, iy = 0;
                  int jx = 0, jy = 0;
                  // Face signs are only ±1, so the i = 0 pass never fills faces and its lines stay
                  // red.
                  if (i == 0 && draw != noFaces)
                  {
                     g.setColor(Color.red);
                     ix = sxv[4];
                     iy = syv[4];
                     g.drawOval(ix - 1, iy - 1, 2, 2);
                  }
                  for (L = 0; L < 4; L++)
                  {
                     int[] fs = faces[L];
                     short[] tvs = tetraList[v][L];
                     // allFaces draws only +1 faces; someFaces draws both signs but skips face 3.
                     if (draw != noFaces && tvs[2] == i && (draw == someFaces || i == 1)
                           && (draw == allFaces || L != 3))
                     {
                        // Walks the face's vertices as 0, 1, 2, 0, so the outline closes while the
                        // fill uses the first three points.
                        for (j = 0; j < 4; j++)
                        {
                           vNos[0] = fs[j % 3];
                           tx[j] = sxv[vNos[0]];
                           ty[j] = syv[vNos[0]];
                        }
                        g.setColor(i == 1 ? Color.black : Color.blue);
                        g.fillPolygon(tx, ty, 3);
                        g.setColor(i == 1 ? Color.blue : Color.black);
                        g.drawPolygon(tx, ty, 4);
                     }
                     if (i == 0 && draw != noFaces)
                     {
                        int nb = tvs[0];
                        if (nb == NO_LINK)
                        {
                           int aa = fs[0];
                           int bb = fs[1];
                           int cc = fs[2];
                           jx = (sxv[aa] + sxv[bb] + sxv[cc]) / 3;
                           jy = (syv[aa] + syv[bb] + syv[cc]) / 3;
                        }
                        else
                        {
                           if (draw == someFaces)
                           {
                              jx = sxv[5 + L];
                              jy = syv[5 + L];
                           }
                           else
                           {
                              // Each of two linked tetrahedra draws half of the link, up to the
                              // midpoint of the two centres.
                              jx = (ix + sx[nb][4]) / 2;
                              jy = (iy + sy[nb][4]) / 2;
                           }
                        }
                        g.drawLine(ix, iy, jx, jy);
                     }
                  }
               }
            }
         }
      }
      else
      {
         // Drops the large per-tetrahedron tables.
         tetraList = null;
         vertexList = null;
         zList = null;
         drawList = null;
         drawn = null;
         drawTet = null;
      }
      return redraw;
   }

   /**
    * Scratch vector reused by screenCoords; results leave only through sc.
    */
   private double[] dp = new double[3];

   // Perspective projection from the viewpoint vp onto the screen
   private void screenCoords(double[] pc, short[] sc, int xc, int yc)
   {
      for (int k = 0; k < 3; k++)
      {
         dp[k] = 0;
         for (int my = 0; my < 3; my++)
         {
            dp[k] += (pc[my] - vp[my]) * sxyz[k][my];
         }
      }
      // Focal length equals half the width: a point at depth 2 and lateral 1 lands xc/2 right of
      // centre. yc sits at one third of the height.
      sc[0] = (short) (xc + (int) ((xc * dp[0] / dp[2])));
      sc[1] = (short) (yc + (int) ((xc * dp[1] / dp[2])));
   }
}
