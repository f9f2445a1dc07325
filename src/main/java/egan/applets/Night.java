/*
 * Animates a downward-scrolling field of grey shading, in which values past a threshold stay
 * black, and shows two blinking, glancing eyes through those black gaps. A background thread asks
 * for a repaint about every tStep milliseconds. update rebuilds the palette, buffers and random
 * state whenever frame is 0 or the size has changed, then calls drawFrame. drawFrame renders the
 * eye sprite into ePix, updates the per-row accumulators and cPix, overlays the eyes and pushes
 * cPix through the animated MemoryImageSource. A click resets frame to 0 for a fresh field; update
 * and the mouse handlers synchronize on the applet, so that reset cannot land mid-frame.
 */
package egan.applets;

import egan.graphics.GraphicsUtils;
import egan.util.Utils;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Random;

public class Night extends Applet implements Runnable, MouseListener
{
	private static final long serialVersionUID = 1L;

   boolean mouseIN = false;
   long frame = 0;
   long pt = 0;
   long tStep = 100;

   private volatile Thread runner;

   Image buffer;
   Graphics bufferGraphics;


   static final int EYECOLS = 3;
   static final int nEyes = EYECOLS-1;
   static final double eyeLid = 0.7;
   static final double eyeAR = 2.0;
   /**
    * The eye is the front of a unit sphere sampled over x in [-eyeLid, eyeLid] and y over half
    * that. irisR is the radius of the circle where the sphere's depth equals irisZ, and cornerZ is
    * the depth at the eye corners (x = ±eyeLid, y = 0), where both lids hinge.
    */
   static final double irisZ = 0.9;
   static final double irisR = Math.sqrt(1.0-irisZ*irisZ);
   static final double cornerZ = Math.sqrt(1.0-eyeLid*eyeLid);
   static final double eyeLidY = eyeLid/eyeAR;
   /**
    * Lid angle at which a lid plane reaches the top-centre sample (0, eyeLidY); with eyeLid 0.7,
    * eyeLidY is 0.35 and cornerZ is about 0.714.
    */
   static final double maxAngle = Math.atan2(eyeLidY,Math.sqrt(1.0-eyeLidY*eyeLidY)-cornerZ);
   int ew;
   int eh;
   int[] ex;
   int[] ey;
   byte[] ePix;
   /**
    * Palette indices written into ePix and cPix; the iris bytes are negative, so as unsigned
    * indices they select the three entries after the greys. transparent only marks ePix pixels to
    * skip.
    */
   byte iris1;
   byte iris2;
   byte iris3;
   byte pupil;
   byte white;
   byte transparent;
   double[][] rotation = new double[3][3];
   long blink;
   /**
    * One row per random line: slope coefficients A and B, constant C and span, the x half-width of
    * the band where the line contributes.
    */
   float[][] planes;
   /**
    * Per-row difference arrays of slope (accA) and intercept (accC); their prefix sums give each
    * pixel's value as AA*i+CC.
    */
   float[][] accA;
   float[][] accC;
   static final int NGREYS = 128;
   /**
    * NSHIFT is the number of rows the field scrolls per frame; N2 is the number of lines replaced
    * per frame.
    */
   static final int NSHIFT = 2;
   static final int N2 = 15;
   //flickering:
   int NPLANES;
   Random ran;

   MemoryImageSource imageSource;
   Image animImage;
   byte[] cPix;
   byte sky;

   public void run()
   {
      // Removing before adding keeps repeated start calls from registering the listener twice.
      removeMouseListener(this);
      addMouseListener(this);
      Thread thisThread = Thread.currentThread();
      while (runner == thisThread)
      {
         long t = System.currentTimeMillis();
         synchronized(this)
         {
            // A clock that has gone backwards also forces a repaint, so the animation cannot
            // stall.
            if (t-pt > tStep || t < pt) repaint();
         }

         // Being interrupted ends the thread.
         try {Thread.sleep(20);}
         catch (Exception e) {break;}
      }
   }

   public void start()
   {
      runner = new Thread(this);
      runner.start();
      runner.setPriority(Thread.MIN_PRIORITY);
   }

   public void stop()
   {
      runner = null;
   }


   public void paint(Graphics g)
   {
      update(g);
   }

   /**
    * Overriding update skips AWT's background clear, and the time check limits drawing to one
    * frame per tStep.
    */
   public synchronized void update(Graphics g)
   {
      long t = System.currentTimeMillis();

      if (t-pt >= tStep || t < pt)
      {
         pt = t;
         int w = getSize().width;
         int h = getSize().height;
         // A size change forces the full rebuild below.
         if (buffer == null || buffer.getWidth(null) != w || buffer.getHeight(null) != h) frame = 0;

         if (frame == 0)
         {
            buffer = createImage(w,h);
            bufferGraphics = buffer.getGraphics();

            // The first 128 entries are greys of intensity 2r, up to 254, followed by three
            // coloured entries at indices 128 to 130.
            byte[] rgb = new byte[3*(NGREYS+3)];
            int c = 0;
            for (int r = 0; r<NGREYS; r++)
            {
               byte gr;
               rgb[c++] = gr = (byte)(NSHIFT*r); rgb[c++] = gr; rgb[c++] = gr;
            }
            rgb[c++] = 0; rgb[c++] = 0; rgb[c++] = 102;
            rgb[c++] = 0; rgb[c++] = -103; rgb[c++] = 102;
            rgb[c++] = 0; rgb[c++] = 0; rgb[c++] = -1;
            // The -1 means no palette entry is transparent.
            IndexColorModel icm = new IndexColorModel(8,NGREYS+3,rgb,0,false,-1);
            iris1 = (byte)(-128+0);
            iris2 = (byte)(-128+1);
            iris3 = (byte)(-128+2);
            transparent = (byte)(-128+3);
            pupil = 0;
            white = (byte)(127);
            sky = 0;
            ew = (int)(w*0.3);
            eh = (int)(ew/eyeAR);
            ePix = new byte[ew*eh];
            ex = new int[nEyes];
            ey = new int[nEyes];
            for (int ee = 0; ee<nEyes; ee++)
            {
               // Centres the eyes at w/4 and 3w/4; with w = 400 and ew = 120, ex is 40 and 240.
               ex[ee] = (w-ew)/2 + (int)((ee-(nEyes-1)*0.5)*w/nEyes);
               ey[ee] = (h-eh)/2;
            }
            blink = 0;

            cPix = new byte[w*h];
            imageSource = new MemoryImageSource(w, h, icm, cPix, 0, w);
            imageSource.setAnimated(true);
            animImage = createImage(imageSource);

            // With all planes replaced N2 at a time, each plane lives h/2 frames, the time the
            // field needs to scroll h rows.
            NPLANES = (h/2)*N2;
            planes = new float[NPLANES][4];
            accA = new float[h][w];
            accC = new float[h][w];
            ran = new Random();

         }

         drawFrame(bufferGraphics,w,h,ran);
         g.drawImage(buffer,0,0,null);
         maybeShowStatus(g);
         frame++;
      }
   }

   public void drawFrame(Graphics g, int w, int h, Random ran)
   {
      final float factor = 3f;
      final float contentsThreshold = 0.1f;
      final float peakThreshold = 0.9f;


      // About once in a hundred frames a blink starts; openPhase drops to 0, which closes the
      // lids, and they reopen at 0.1 radian per frame until maxAngle.
      if (Math.random() < 0.01) blink = frame;
      double openPhase = (frame-blink)*0.1;
      double openAngle = Math.min(openPhase,maxAngle);
      double sinOpen = Math.sin(openAngle);
      double cosOpen = Math.cos(openAngle);

      double pupilPhase = frame*0.15;
      // pupilZ swings between 0.97 and 0.99, so the pupil slowly dilates and contracts.
      double pupilZ = 0.99+0.01*(Math.cos(pupilPhase)-1.0);
      double pupilR = Math.sqrt(1.0-pupilZ*pupilZ);
      double midIris = (pupilR+irisR)*0.5;
      // pupilR is smaller than irisR, so iSpan is negative; it sets how far the iris rings wave.
      double iSpan = 0.45*(pupilR-irisR);

      double gazePhase = frame*0.1;
      double[] xyz=new double[3];
      double[] rc=new double[3];
      double axis[] = {0,1,0};
      // Builds the gaze rotation from the y axis and an angle of 0.25*sin(gazePhase), so the eyes
      // glance from side to side.
      Utils.setRotation(rotation,0.25*Math.sin(gazePhase),axis,1.0);
      // Fixed highlight direction; sphere points within about 3.6 degrees of it are painted white
      // before the gaze rotation.
      double[] hl = {-0.17197,0.1719,0.97};
      int exc = ew/2;
      int eyc = eh/2;
      // Step per pixel, so that column exc-1 from the centre reaches x = eyeLid.
      double eScale = eyeLid/(exc-1);
      double ex0 = -eyeLid;
      double ey0 = ex0/eyeAR;

      for (int ix=0; ix<ew; ix++)
      {
         xyz[0] = ex0+ix*eScale;
         double xsq = xyz[0]*xyz[0];
         for (int iy=0; iy<eh; iy++)
         {
            byte col;
            xyz[1] = ey0+iy*eScale;
            double y = xyz[1];
            xyz[2] = Math.sqrt(1.0-xsq-xyz[1]*xyz[1]);
            double z = xyz[2];
            // The lids are two planes through the corner line (y = 0, z = cornerZ), each tilted by
            // openAngle. A point is visible only when (z-cornerZ)*sin(openAngle) exceeds
            // |y|*cos(openAngle), which is never true at angle 0.
            double ycos = y*cosOpen;
            double zsin = (z-cornerZ)*sinOpen;
            //inside the open eyelids:
            if (ycos+zsin > 0.0 && -ycos+zsin > 0.0)
            {
               if (xyz[0]*hl[0]+xyz[1]*hl[1]+xyz[2]*hl[2] > 0.998) col = white;
               else
               {
                  // Rotates the surface point by the gaze matrix, so the pupil and iris follow the
                  // glance while the lids stay still.
                  for (int c=0; c<3; c++)
                  {
                     double s = 0.0;
                     double[] ri = rotation[c];
                     for (int j=0; j<3; j++) s+=ri[j]*xyz[j];
                     rc[c] = s;
                  }
                  double rx = rc[0];
                  double ry = rc[1];
                  double rz = rc[2];
                  if (rz > pupilZ) col = pupil;
                  else if (rz > irisZ)
                  {
                     // Twenty spokes around the pupil axis modulate the ring radius.
                     double theta = 20.0*Math.atan2(rx,ry);
                     double ct = Math.cos(theta);

                     double rR = Math.sqrt(1.0-rz*rz);
                     // The distance from the wavy mid-ring picks one of three iris colours in
                     // bands.
                     double dr = Math.abs(rR-(midIris+iSpan*ct));
                     if (dr < 0.05) col = iris1;
                     else if (dr < 0.15) col = iris2;
                     else col = iris3;
                  }
                  else col = white;
               }
            }
            else col = transparent;
            // Filled column by column but stored row-major, ew bytes per row.
            ePix[iy*ew+ix] = col;
         }
      }

      //////////////////////////////////////////////////////////////

      int index0 = 0;
      int xc = w/2;
      int yc = h/2;
      // Screen-to-plane scale; with the factor 3 range below, a plane's chosen point lands up to
      // about 0.75(h-5) pixels from the centre.
      float scale = 2f/(h-5);

      float d0a = (float)Math.sqrt(NPLANES);
      float d1 = factor*(d0a/2f);
      float d0 = -d1;
      // dspan grows with the square root of NPLANES, matching how a sum of that many independent
      // random terms spreads.
      float dspan = d1-d0;

      boolean init = (frame==0);
      long p0 = 0;
      boolean flare = false;

      float cb0 = (flare ? -contentsThreshold : contentsThreshold);
      float cb1 = (flare ? -peakThreshold : peakThreshold);
      float pcb0 = cb0*NGREYS;
      float thresh = cb1*NGREYS;
      float pcbD = thresh-pcb0-1e-5f;
      float pcbB = -pcbD/0.75f;
      float pcbA = pcb0-pcbB;
      // With thresholds 0.1 and 0.9: pcb0 is 12.8, thresh 115.2, pcbB about -136.5, pcbA about
      // 149.3 and rowStart about 81.1, the value each rebuilt row starts from.
      float rowStart = pcbA + 0.5f*pcbB;

      int k1;
      int k2;
      if (init)
      {
         k1 = 0;
         k2 = NPLANES;
      }
      else
      {
         // Cycles N2 planes at a time through the table; with h = 200, NPLANES is 1500 and every
         // plane is renewed every 100 frames.
         k1 = (int)(frame*N2 % NPLANES);
         k2 = k1+N2;
      }

      long shift = NSHIFT*(frame-p0);
      // mishift is congruent to -shift modulo h, so output row j reads accumulator row (j-shift)
      // mod h and the content moves down NSHIFT rows per frame.
      long mishift = shift*(h-1);
      // After the first frame, a removal pass subtracts the outgoing planes before they are
      // regenerated and added back. On the first frame only the adding pass runs.
      for (int delta = (init ? 1 : -1); delta <= 1; delta += 2)
      {
         boolean adding = (delta == 1);
         boolean removing = !adding;

         // pcbB is negative, so a plane adds a ramp that falls across its band, scaled to the
         // total lightness range.
         float dfactor = delta*(pcbB/dspan);

         if (adding)
         {
            for (int k=k1; k<k2; k++)
            {
               float[] fk = planes[k];
               // Four random values in [-1.5, 1.5]: the slopes A and B, then an offset point that
               // the line is made to pass through.
               for (int i=0; i<4; i++) fk[i] = factor*(ran.nextFloat()-0.5f);
               float coefA = fk[0];
               float coefB = fk[1];
               fk[0] *= scale;
               fk[1] *= scale;
               // C is chosen so the line crosses the screen point (xc + offset/scale, yc +
               // offset/scale) of the current frame, measured in jShift coordinates.
               fk[2] = -(coefA*(fk[2]+scale*xc)+coefB*(fk[3]+scale*(yc-shift)));
               // Across ±span the term A*i+C changes by exactly ±1 about the crossing point.
               fk[3] = Math.abs(1f/fk[0]);
            }
         }

         int wj = 0;
         for (int j=0; j<h; j++)
         {
            boolean refresh = j < NSHIFT;       //refresh = boundary line: no further accumulation
            if (refresh && removing) continue;  //no removing for boundary rows
            int row = (int)((j+mishift)%h);
            // jShift stays fixed for an accumulator row until that row wraps into the refresh
            // rows. That is why removal subtracts exactly the ramp added earlier, using the
            // coefficients still in planes.
            long jShift = j-shift;
            float[] accAj = accA[row];
            float[] accCj = accC[row];
            int K1 = k1;
            int K2 = k2;
            // Rebuilt rows sum every plane from rowStart; other rows only adjust for planes k1 to
            // k2.
            if (init || refresh)
            {
               for (int i=0; i<w; i++) {accCj[i]=0f; accAj[i]=0f;}
               accCj[0] = rowStart;
               K1 = 0;
               K2 = NPLANES;
            }
            for (int k = K1; k<K2; k++)
            {
               float[] fk = planes[k];
               float coefA = fk[0];
               float coefB = fk[1];
               float coefC = fk[2];
               float span = fk[3];
               float bjc = coefB*jShift+coefC;
               // x where this plane's line crosses the row.
               float bjca = -bjc/coefA;
               int ilo; int ihi;
               // Skips planes whose band lies entirely off the row.
               if ((ilo = (int)(bjca-span)) >= w || (ihi = (int)(bjca+span)) < 0) continue;
               if (ilo < 0) ilo = 0;
               coefA *= dfactor;
               bjc *= dfactor;
               // Difference-array update: the ramp starts at ilo and is cancelled at ihi; past the
               // right edge no cancel is needed.
               accAj[ilo] += coefA;
               accCj[ilo] += bjc;
               if (ihi < w)
               {
                  accAj[ihi] -= coefA;
                  accCj[ihi] -= bjc;
               }
            }
            if (adding)
            {
               float CC = 0f;
               float AA = 0f;
               float lightness;
               for (int i=0; i<w; i++)
               {
                  AA += accAj[i];
                  CC += accCj[i];
                  // Values above thresh become sky; the rest become a grey index.
                  cPix[wj++] = ((lightness = (AA*i+CC)) > thresh ? sky : (byte)(lightness));
               }
            }
         }
      }

      // Eye pixels replace only sky pixels; over shading, the eye white instead brightens the grey
      // by 8 steps.
      for (int ee = 0; ee<nEyes; ee++)
      {
         int xx = ex[ee];
         int yy = ey[ee];
         for (int ii=0; ii<ew; ii++)
         {
            for (int jj=0; jj<eh; jj++)
            {
               byte ce = ePix[jj*ew+ii];
               if (ce == transparent) continue;
               int pixel = (yy+jj)*w+xx+ii;
               byte cc = cPix[pixel];
               if (cc == sky) cPix[pixel] = ce;
               else if (ce == white) cPix[pixel] = (byte)(cc+8);
            }
         }
      }
      // Tells the animated source that cPix changed so animImage shows the new frame.
      imageSource.newPixels();
      g.drawImage(animImage,0,0,null);
   }

   String statusString = "";

   /**
    * Keeps the text so it can also be drawn onto the applet itself.
    */
   public void showStatus(String s)
   {
      super.showStatus(s);
      statusString = s;
   }

   void maybeShowStatus(Graphics g)
   {
      if (statusString.length() != 0) GraphicsUtils.showStatus(statusString,g,this);
   }

   public synchronized void mouseEntered(MouseEvent e)
   {
      mouseIN = true;
      showStatus("Click to redraw");
   }

   public synchronized void mouseExited(MouseEvent e)
   {
      mouseIN = false;
      showStatus("");
   }

   public void mouseReleased(MouseEvent e)
   {
   }

   public void mouseClicked(MouseEvent e)
   {
   }

   /**
    * Resetting frame makes the next update rebuild everything and regenerate all planes.
    */
   public synchronized void mousePressed(MouseEvent e)
   {
      frame = 0;
      mouseEntered(null);
   }
}
