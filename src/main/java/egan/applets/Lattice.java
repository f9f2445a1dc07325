/*
 * Animates sphere packings of the D4, E8 and Leech lattices by projecting lattice vectors onto
 * three slowly rotating orthonormal directions and drawing the disc where each sphere meets that
 * 3-dimensional slice. A low-priority thread asks for a repaint every 20 ms. update, throttled to
 * tStep ms, does all the work under the applet's lock. When frameCount is 0, update builds the
 * chosen lattice's candidate vectors, palette, projection basis and one fixed small rotation.
 * Every frame it calls drawLattice on an offscreen image, copies that to the screen and then
 * rotates the basis. A mouse press zeroes frameCount, so the next frame sets up the next lattice
 * in dimList.
 */
package egan.applets;

import egan.graphics.BgTiler;
import egan.graphics.GraphicsUtils;
import egan.util.Utils;

import java.applet.Applet;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.GeneralPath;
import java.util.Random;

public class Lattice extends Applet implements Runnable, MouseListener {

    private static final long serialVersionUID = 1L;

    static final BasicStroke stroke = new BasicStroke(0.5f,	BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL );
    static final RenderingHints aaON = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    GeneralPath rhomb = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 5);

    /**
     * Frames drawn for the current packing; 0 makes the next update rebuild everything for a new
     * lattice.
     */
    long frameCount = 0;
    long lastPaintTime = 0;
    long tStep = 100;	// only redraw after this many msec
    
    /**
     * The thread that run keeps looping for; stop clears it and start replaces it, so an old
     * thread ends at its next check, and volatile makes that change visible across threads.
     */
    private volatile Thread runner;

    /**
     * Offscreen buffer recreated at each new packing at the applet's current size; each frame is
     * composed here before being copied to the screen.
     */
    Image offscreen;
    Graphics offGraphics;
    BgTiler bgt = null;
    Random random = new Random();
    boolean mouseIN = false; // mouse is inside the applet
    
    /**
     * Index into dimList and txtList; -1 until the first setup, and while it is negative
     * mouseEntered shows no text.
     */
    int idim = -1;
    int dim;
    /**
     * Parallel to txtList: 4 selects D4, 8 selects E8 and 24 selects the Leech lattice.
     */
    int[] dimList = { 4, 8, 24 };
    String[] txtList = { "D4", "E8", "Leech" };

    double[][] rotation;	// rotation matrix

    int npts = 0;			// number of lattice points
    /**
     * Index 0 stays the all-zero origin; every other row is a lattice vector of squared norm
     * 4*rsq, one per sign pair.
     */
    double[][] points;	// basis points
    int[] basisNumber;	// index of the basis used for each point
    int nzc;	// number of non zero coords in basis points
    /**
     * Row i lists the nzc coordinates where points[i] is non-zero, so a projection sums only those
     * terms.
     */
    int[][] nzl;	// indices of non zero coords
    int[] colours;	// colour for each point class
    /**
     * sqrt(rsq), half the distance from the origin to its nearest lattice points (squared norm
     * 4*rsq), so neighbouring spheres touch.
     */
    double radius;
    double rsq;	// squared radius of the spheres

    // Start index in the Golay tables for each weight/4
    int[] GolayOffsets = { 0, 0, 1, 760, 3336, 3336, 4095 };
    
    // State for Leech lattice packing
    int[][] GolayCodeCList = null;
    /**
     * Bit mask of each codeword, in the same weight-grouped order as GolayCodeCList, whose rows
     * hold the set-bit positions in their first weight entries.
     */
    int[] GolayCodeBinary = null;
    int[] GolayWeights = null;
    /**
     * One row per disc: x, y and depth of the projection, disc radius, and colour index.
     */
    double[][] sphereC;
    
    int nbases;
    /**
     * basis[b] holds three rows of length dim whose dot products with a lattice vector give its x,
     * y and depth; only basis[0] is rotated, the others are derived from it each frame.
     */
    double[][][] basis;
    /**
     * E8 only: the two matrices that map the rows of basis[0] to those of basis[1] and basis[2].
     */
    double[][][] cob;
    
    /**
     * Indexed palette[colour][shade]; drawLattice uses shades 1 to 4 for rim, body and two
     * highlight levels.
     */
    Color[][] palette;
    int ncols;
    int nshades = 5;

    /**
     * The listener is removed before being added so a restarted thread does not register it twice.
     */
    public void run() {
        removeMouseListener(this);
        addMouseListener(this);
        Thread thisThread = Thread.currentThread();
        while (runner == thisThread) {
            long t = System.currentTimeMillis();
            synchronized(this) { // worry about updating lastPaintTime and repaint
                // Requests a repaint once tStep has passed or the clock went backwards; update
                // repeats the same test, so early paints return at once.
                if (t - lastPaintTime > tStep || t < lastPaintTime)
                    repaint();
            }

            try {
                Thread.sleep(20);
            } catch (Exception e) {
                // An interrupted sleep ends the animation thread.
                break;
            }

        }
    }

    public void start() {
        runner = new Thread(this);
        runner.start();
        runner.setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Only clears runner; run notices on its next pass and returns.
     */
    public void stop() {
        runner = null;
    }

    /**
     * Painting goes through update, so exposes also obey the tStep throttle.
     */
    public void paint(Graphics g) {
        update(g);
    }

    /**
     * Synchronized with run and the mouse handlers, which read or reset frameCount, idim and
     * lastPaintTime.
     */
    public synchronized void update(Graphics g) {

        long t = System.currentTimeMillis();

        // Skips frames arriving less than tStep after the last one, unless the clock moved
        // backwards, in which case drawing resumes at once.
        if (t - lastPaintTime < tStep && t >= lastPaintTime)
            return;

        lastPaintTime = t;

        int w = getSize().width;
        int h = getSize().height;

        if (frameCount == 0) {
            offscreen = createImage(w, h);
            offGraphics = offscreen.getGraphics();

            if (idim < 0) {
                // (int)(random * 2) is 0 or 1, so the applet starts on D4 or E8 and reaches Leech
                // only by clicking on.
                idim = (int)(random.nextDouble() * (dimList.length - 1));
            }
            else {
                // Each later setup moves to the next lattice, wrapping after Leech.
                idim = (idim + 1) % dimList.length;
            }
            dim = dimList[idim];

            /* Set up simple base points
             * 
             */
            
            if (dim == 4) {

                // D4 candidates have two entries of ±1, squared norm 2 = 4*rsq.
                rsq = 0.5;

                points = new double[13][8];
                colours = new int[13];
                nbases = 1;
                basisNumber = new int[13];
                nzc = 2;
                nzl = new int[13][2];
                ncols = 4;

                npts = 1;
                for (int oi=1; oi<=3; oi++) {
                    for (int swap=0; swap<=1; swap++) {
                        for (int sign=-1; sign<=1; sign+=2) {
                            int d1, d2;
                            // For oi = 1, 2, 3 the coordinate pairs are {0,oi} and its complement:
                            // oi = 2 gives {0,2} and {1,3}; both pairs with both signs share
                            // colour oi, four points per colour.
                            if (swap == 0) {
                                d1 = 0; d2 = oi;
                            }
                            else {                            // the complementary pair of coords
                                d1 = oi == 1 ? 2 : 1;
                                d2 = oi == 3 ? 2 : 3;
                            }
                            // The first nonzero entry is always +1 and only the second varies in
                            // sign; drawLattice adds each vector's negation itself.
                            points[npts][d1] = 1;
                            points[npts][d2] = sign;
                            basisNumber[npts] = 0;
                            nzl[npts][0] = d1;
                            nzl[npts][1] = d2;
                            colours[npts] = oi;
                            npts++;
                        }
                    }
                }

            }

            /* Set up simple base points
             * 
             */

            if (dim == 8) {

                // E8 base vectors have two entries of ±2, squared norm 8 = 4*rsq.
                rsq = 2.0;

                // 121 rows: the origin, 56 vectors built directly and 64 reused under the two
                // other bases, 120 in all, each later drawn with its negation.
                points = new double[121][8];
                colours = new int[121];
                nbases = 3;
                basisNumber = new int[121];
                cob = new double[2][8][8];
                nzc = 2;
                nzl = new int[121][2];
                ncols = 16;

                // Indices 1 to 24 use the D4 pattern inside coordinates 0-3 or 4-7 (shift); each
                // oi fills 8 consecutive indices, which the reuse loop below relies on.
                npts = 1;
                for (int oi=1; oi<=3; oi++) {
                    for (int sign=1; sign>=-1; sign-=2) {
                        for (int shift=0; shift<=4; shift+=4) {
                            for (int swap=0; swap<=1; swap++) {
                                int d1, d2;
                                if (swap == 0) {
                                    d1 = 0; d2 = oi;
                                }
                                else {                            // the complementary pair of coords
                                    d1 = oi == 1 ? 2 : 1;
                                    d2 = oi == 3 ? 2 : 3;
                                }
                                points[npts][shift + d1] = 2;
                                points[npts][shift + d2] = sign*2;
                                basisNumber[npts] = 0;
                                nzl[npts][0] = shift + d1; nzl[npts][1] = shift + d2;
                                colours[npts] = oi;
                                npts++;
                            }
                        }
                    }
                }
                for (int oi=4; oi<=7; oi++) {
                    for (int sign=1; sign>=-1; sign-=2) {
                        for (int d1=0; d1<4; d1++) {
                            // Pairs a coordinate from 0-3 with one from 4-7 at cyclic offset oi-4:
                            // oi = 5, d1 = 3 gives d2 = 4 + (4 % 4) = 4; indices 25 to 56, eight
                            // per colour.
                            int d2 = 4 + ((d1 + oi - 4) % 4);
                            points[npts][d1] = 2;
                            points[npts][d2] = sign*2;
                            basisNumber[npts] = 0;
                            nzl[npts][0] = d1; nzl[npts][1] = d2;
                            colours[npts] = oi;
                            npts++;
                        }
                    }
                }

                // cob[0] mixes only coordinates of equal parity; on each parity class it is 0.5
                // off the diagonal and -0.5 on it, so rows have unit length and applying it twice
                // gives the identity.
                for (int i=0; i<8; i++)
                    for (int j=0; j<8; j++)
                        cob[0][i][j] = (i + j)%2 == 0 ?
                                (i == j ? -0.5 : 0.5) :
                                    0;

                        // cob[1] has the same parity pattern with entries of ±0.5, the sign chosen
                        // by the row and by the column pair j/2.
                        for (int i=0; i<8; i++)
                            for (int j=0; j<8; j++)
                                cob[1][i][j] = (i + j)%2 == 0 ?
                                        ((i == 0 || i == 7 || (j/2 == 0) || (j/2 == (1 + (i-1)/2)) ) ? 0.5 : -0.5) :
                                            0;

                                // reuse the first points with the other two bases
                                for (int oi=8; oi<=15; oi++) {
                                    // oi 8 to 15 alternate between bases 1 and 2 and take the 8
                                    // points starting at 1, 17, 33 or 49: oi = 11 gives bn = 2 and
                                    // offset 1 + 16*1 = 17; the rows share the original arrays,
                                    // only basis and colour differ.
                                    int bn = 1 + (oi-8)%2;
                                    int offset = 1 + 16*((oi-8)/2);
                                    for (int i=0; i<8; i++) {
                                        points[npts] = points[offset+i];
                                        basisNumber[npts] = bn;
                                        nzl[npts] = nzl[offset+i];
                                        colours[npts] = oi;
                                        npts++;
                                    }
                                }

            }

            /* Set up simple base points
             * 
             */

            if (dim == 24) {

                // Leech vectors are generated inside drawLattice from the Golay tables; every
                // class there has squared norm 32 = 4*rsq.
                rsq = 8.0;

                nbases = 1;

                points = null;        // not used for Leech
                colours = null;
                ncols = 4;
                // Not a point count here: it only sizes sphereC at 2*2048-1 = 4095 rows.
                npts = 2048;

                // The tables depend only on constants, so they are built once and kept for later
                // Leech setups.
                if (GolayCodeCList == null) {
                    int[] GolayBasis = { 16519169, 12165122, 15941636, 15114248, 13459472, 10403872, 3641408,
                            7024768, 5665024, 2945536, 5886976, 8648704 };
                    int[] gOffsets = new int[7];
                    for (int i=0; i<7; i++)
                        gOffsets[i] = GolayOffsets[i];        // copy, as the offsets are advanced below
                    GolayCodeCList = new int[4096][];
                    GolayCodeBinary = new int[4096];
                    GolayWeights = new int[4096];
                    // Each 12-bit index i XORs the basis rows for its set bits, giving every
                    // codeword they span; each is filed at the next free slot for its weight, so
                    // the tables end up grouped by weight.
                    for (int i=0; i<4096; i++) {
                        int c = 0;
                        for (int j=0; j<12; j++)
                            if ((i & (1<<j)) != 0)
                                c = c ^ GolayBasis[j];
                        int[] gcl = new int[24];                // code array can be at most 24, but fill as created
                        int weight = 0;
                        for (int j=0; j<24; j++)
                            if ((c & (1<<j)) != 0)
                                gcl[weight++] = j;
                        // weight/4 picks the group: weight 0 goes to slot 0, weight 8 starts at 1,
                        // weight 12 at 760, weight 16 at 3336 and weight 24 at 4095.
                        int offs = gOffsets[weight/4]++;
                        GolayWeights[offs] = weight;
                        GolayCodeBinary[offs] = c;
                        GolayCodeCList[offs] = gcl;
                    }
                }

            }

            radius = Math.sqrt(rsq);

            // Room for the origin plus each candidate and its negation, as drawLattice stores
            // both.
            sphereC = new double[2*npts-1][5];

            palette = GraphicsUtils.randomPalette(ncols, nshades, 0);

            /* Initialise bases and Transformation matrix
             * 
             */

            basis = new double[nbases][3][dim];
            // The view starts along coordinates 0, 1 and 2; the orthogonal rotations applied each
            // frame keep the rows orthonormal.
            for (int i=0; i<3; i++)            // use first 3 coords
                basis[0][i][i] = 1.0;        // simple basis matrix

            // For Leech the rotation is composed only in the 28 planes spanned by pairs of 8
            // orthonormal directions, not in coordinate planes.
            if (dim == 24) {

                // Build a set of 8 orthonormal directions from lattice vectors and
                // compose small rotations in each of their planes

                int rdim = 8;
                double nf = 1.0 / Math.sqrt(32);
                double[][] orthoSet = new double[rdim][24];

                for (int i=0; i<3; i++)        // set first 3 vectors
                    orthoSet[i][i] = 1.0;

                // Indices 3 and 4 take the shape of a third-class vector from a random nonzero
                // codeword: -1 on its positions, +1 elsewhere, one codeword position +3.
                for (int i=3; i<(rdim+3)/2; i++) {
                    int gi = 1 + (int)(4095*random.nextDouble());
                    int gw = GolayWeights[gi];
                    int[] gc = GolayCodeCList[gi];
                    double[] v = orthoSet[i];
                    for (int k=0; k<24; k++)
                        v[k] = 1.0;                // +1 indicates no bit
                    for (int k=0; k<gw; k++)
                        v[gc[k]] = -1.0;                // -1 indicates golay bit
                    // one random Golay position becomes +3
                    v[gc[(int)(gw*random.nextDouble())]] = 3.0;
                }

                // Indices 5 to 7 take the shape of a first-class vector: ±2 on a random weight-8
                // codeword with an even number of minus signs.
                for (int i=(rdim+3)/2; i<rdim; i++) {
                    // Indices 1 to 759 are the weight-8 group given by GolayOffsets.
                    int gi = 1 + (int)(759*random.nextDouble());	// a weight 8 codeword
                    int[] gc = GolayCodeCList[gi];
                    double[] v = orthoSet[i];
                    int sc = 0;	// signum count
                    for (int k=0; k<7; k++) {	// random signs on the first 7 positions
                        if (random.nextDouble() < 0.5) {
                            sc++;
                            v[gc[k]] = -2;
                        }
                        else {
                            v[gc[k]] = 2;
                        }
                    }
                    v[gc[7]] = (sc%2==1) ? -2 : 2;	// last sign fixes the parity
                }

                // Gram-Schmidt
                for (int i=3; i<rdim; i++) {
                    // Subtracts components along all earlier rows, which are already unit length,
                    // then normalises, leaving 8 orthonormal rows whose first 3 are the starting
                    // view.
                    for (int j=0; j<i; j++) {
                        double dp = Utils.dot(orthoSet[i], orthoSet[j]); 
                        for (int k=0; k<24; k++)
                            orthoSet[i][k] -= dp * orthoSet[j][k];
                    }
                    Utils.normalise(orthoSet[i]);
                }

                double[][] prevR = null;
                double[][] newR = null;

                for (int d1=0; d1<rdim-1; d1++) {
                    for (int d2=d1+1; d2<rdim; d2++) {

                        // Angle from 0.05 to 0.075 divided by sqrt(rdim): for rdim 8 about 0.018
                        // to 0.027 radians per plane per frame.
                        double angle = 0.025*(2 + random.nextDouble()) / Math.sqrt(rdim);
                        // Stored as cos-1 so that adding it to the identity scales the v1 and v2
                        // components by the cosine.
                        double ca = Math.cos(angle) - 1;
                        double sa = Math.sin(angle);
                        double[][] rm = new double[dim][dim];

                        double[] v1 = orthoSet[d1];
                        double[] v2 = orthoSet[d2];

                        // I + (cos-1)(v1v1ᵀ + v2v2ᵀ) + sin(v2v1ᵀ - v1v2ᵀ) rotates by angle in the
                        // plane of orthonormal v1 and v2 and fixes everything orthogonal to it.
                        for (int i=0; i<dim; i++)
                            for (int j=0; j<dim; j++)
                                rm[i][j] = (i == j ? 1 : 0)
                                + ca * (v1[i] * v1[j] + v2[i] * v2[j])
                                + sa * (v2[i] * v1[j] - v1[i] * v2[j]);

                                // The first plane's matrix starts the product; later ones multiply
                                // on the right into newR, and the buffers swap so only one extra
                                // product buffer is allocated.
                                if (prevR == null)
                                    prevR = rm;
                                else {
                                    if (newR == null)
                                        newR = new double[dim][dim];
                                    for (int j=0; j<dim; j++)
                                        for (int k=0; k<dim; k++) {
                                            double s = 0;
                                            for (int l=0; l<dim; l++)
                                                s += prevR[j][l] * rm[l][k];
                                            newR[j][k] = s;
                                        }
                                    double[][] tmp = prevR;
                                    prevR = newR;
                                    newR = tmp;
                                }
                    }
                }
                // Fixed for the rest of this packing and applied once per frame.
                rotation = prevR;
            }
            else {

                // D4 and E8 rotate in every coordinate plane: 6 planes for D4, 28 for E8.
                int rdim = dim;
                double[][] prevR = null;
                double[][] newR = null;

                for (int d1=0; d1<rdim-1; d1++) {
                    for (int d2=d1+1; d2<rdim; d2++) {

                        // For D4 this is 0.05 to 0.075 over 2, giving 0.025 to 0.0375 radians.
                        double angle = 0.025*(2 + random.nextDouble()) / Math.sqrt(rdim);
                        double[][] rm = new double[dim][dim];

                        for (int j=0; j<dim; j++)
                            rm[j][j] = 1;
                        rm[d1][d1] = rm[d2][d2] = Math.cos(angle);
                        // Givens rotation in plane (d1, d2): the inner assignment sets rm[d1][d2]
                        // to the sine and rm[d2][d1] to its negative.
                        rm[d2][d1] = - (rm[d1][d2] = Math.sin(angle));

                        if (prevR == null)
                            prevR = rm;
                        else {
                            if (newR == null)
                                newR = new double[dim][dim];
                            for (int j=0; j<dim; j++)
                                for (int k=0; k<dim; k++) {
                                    double s = 0;
                                    for (int l=0; l<dim; l++)
                                        s += prevR[j][l] * rm[l][k];
                                    newR[j][k] = s;
                                }
                            double[][] tmp = prevR;
                            prevR = newR;
                            newR = tmp;
                        }
                    }
                }
                rotation = prevR;
            }

        }

        // Created once, at the size of the first frame.
        if (bgt == null)
            bgt = new BgTiler(this, w, h);
        // The tiler's result tells drawLattice whether a background is already painted; if not, it
        // clears to white.
        drawLattice(offGraphics, w, h, bgt.tile(offGraphics));
        g.drawImage(offscreen, 0, 0, null);

        // Paints the remembered status text onto the visible frame.
        maybeShowStatus(g);

        // Incremented after drawing so drawLattice still sees 0 on a new packing's first frame.
        frameCount++;

        // apply transform to basis
        for (int i=0; i<3; i++)
            Utils.transform(rotation, basis[0][i]);
        // Bases 1 and 2 (E8 only) are recomputed each frame from the just-rotated basis[0] through
        // cob; for D4 and Leech nbases is 1 and this loop does nothing.
        for (int i=1; i<nbases; i++) {
            int i0 = i-1;
            for (int j=0; j<3; j++)
                Utils.transform(cob[i0], basis[0][j], basis[i][j]);
        }

    }

    /**
     * Keeps the vectors whose spheres meet the slice spanned by the basis rows. A vector of
     * squared norm 4*rsq with projection s lies at squared distance 4rsq - |s|² from the slice, so
     * its sphere cuts a disc of squared radius rsq - (4rsq - |s|²) = |s|² - 3rsq, with dsq0 as the
     * constant. Example D4: |s|² = 1.6 gives 1.6 - 1.5 = 0.1.
     */
    public void drawLattice(Graphics g, int w, int h, boolean tiled) {

        int nspheres = 0;

        int wc = w / 2;        // centre of window
        int hc = h / 2;
        int isize = Math.min(wc, hc) - 4;
        int n = dim;
        int[] nzli = null;

        // A minimal vector projects at most its full length 2*radius from the centre, plus a disc
        // of at most radius, so 3*radius maps to isize pixels and every disc fits.
        double scale = isize / (3.0 * radius);

        double dsq0 = -3*rsq;
        double[] pnt = null;
        double[][] bi = null;

        boolean Leech = dim == 24;

        if (!tiled) {
            g.setColor( Color.white );
            g.fillRect(0, 0, w, h);
        }

        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHints(aaON);
        g2.setStroke(stroke);

        if (Leech) {

            // Stored per class, each later paired with its negation: the origin, 759 weight-8
            // codewords times 64 even sign patterns, 552 ordered pairs and 49152 ±1/±3 vectors,
            // 2*98280 + 1 = 196561 in all.
            int[] classCount = { 1, 48576, 552, 49152 };
            int[] weights = { 8, 12, 16, 24 };
            // number of class 3 vectors for each codeword weight
            int[] c3weightCount = { 6072, 30912, 12144, 24 };
            // c1eight[j][k] is how much projection j changes when the sign at the codeword's k-th
            // position flips (4 times the basis entry); cdp holds the running projections.
            double[][] c1eight = new double[3][8];
            double[] cdp = new double[3];

            int iw = 0;
            int weight = 0;
            int woffs = 0;
            pnt = new double[24];
            nzli = new int[24];
            bi = basis[0];
            int wt = -1;
            for (int iclass=0; iclass<4; iclass++) {
                for (int ic=0; ic<classCount[iclass]; ic++) {
                    double[] s = sphereC[nspheres];
                    double dsq = dsq0;
                    if (iclass == 0) {
                        dsq = rsq;
                        s[2] = s[1] = s[0] = 0;
                    }
                    else if (iclass == 1) {
                        // ic splits into a weight-8 codeword i0 from 1 to 759 and an even sign
                        // index i1 from 0 to 126.
                        int i0 = 1 + ic/64;		// golay code
                        int i1 = 2*(ic%64);
                        // check if sphere is possibly within distance for inclusion
                        if (i1 == 0) {
                            nzli = GolayCodeCList[i0];    // only need list of non zero elements of this basis vec

                            // Bounds |s|² over all 64 patterns: per row, the largest |dot| is the
                            // sum of |2*b| over the 8 positions, less twice the smallest when
                            // matching every sign would need an odd number of minus signs.
                            double sumsqmax = 0;
                            for (int j=0; j<3; j++) {
                                double[] c1j = c1eight[j];
                                double[] bj = bi[j];
                                double dp = 0;
                                double labs = 100000000;
                                double sumabs = 0;
                                int cs = 0;
                                for (int k=0; k<8; k++) {
                                    double bb = 2 * bj[nzli[k]];
                                    double abs;
                                    if (bb < 0) {
                                        abs = -bb;
                                        cs++;
                                    }
                                    else
                                        abs = bb;
                                    if (abs < labs)
                                        labs = abs;
                                    sumabs += abs;
                                    c1j[k] = 2 * bb;
                                    dp += bb;
                                }
                                cdp[j] = dp;	// dot product over the codeword's 8 positions
                                if ((cs % 2) == 1)
                                    sumabs -= 2 * labs;
                                sumsqmax += sumabs * sumabs;
                            }
                            // If even the bound gives a negative squared disc radius, none of this
                            // codeword's patterns can be drawn.
                            if (sumsqmax + dsq0 < 0) {
                                // Together with the loop's ic++, this advances 64 to the next
                                // codeword's first pattern.
                                ic += 63;	// skip all sign patterns for this codeword
                                continue;
                            }
                        }
                        // Stepping from i1 to i2 = i1+2 flips the signs at codeword positions 0
                        // and k, k being the lowest set bit of i2 above bit 0; two flips keep the
                        // minus count even. Example: i1 = 2, i2 = 4, k = 2.
                        int k = 1;
                        int i2 = i1+2;
                        while ((i2 & (1<<k)) == 0)
                            k++;
                        // neg1 and neg2 say whether positions 0 and k turn from + to -, so the
                        // step subtracts rather than adds; position 0 alternates at every step.
                        boolean neg1 = (i1 & 2) == 0;
                        boolean neg2 = (i2 & (1<<(k+1))) == 0;
                        for (int j=0; j<3; j++) {
                            double[] c1j = c1eight[j];
                            double c1j0 = c1j[0];
                            double c1jk = c1j[k];

                            // s takes this pattern's projection before cdp moves on, so each pass
                            // draws one pattern and prepares the next.
                            double sj = cdp[j];
                            s[j] = sj;

                            dsq += sj * sj;

                            // advance to the next sign pattern
                            if (neg1) sj -= c1j0;
                            else sj += c1j0;
                            if (neg2) sj -= c1jk;
                            else sj += c1jk;
                            cdp[j] = sj;
                        }
                    }
                    else if (iclass == 2) {
                        // ic covers 24*23 ordered pairs: d2 is d1 plus 1 to 23 mod 24, never d1;
                        // ic = 30 gives d1 = 1, d2 = (1+1+7)%24 = 9.
                        int d1 = ic/23;
                        int d2 = (d1 + 1 + ic%23)%24;
                        // Each pair appears in both orders: +4,+4 when d1 < d2, and -4 at the
                        // larger coordinate otherwise; with negation this gives all four sign
                        // combinations.
                        double pm4 = d1 < d2 ? 4 : -4;			// 552
                        for (int j=0; j<3; j++) {
                            double[] bj = bi[j];
                            double sj = pm4 * bj[d1] + 4.0 * bj[d2];
                            s[j] = sj;
                            dsq += sj * sj;
                        }
                    }
                    else if (iclass == 3) {
                        // Walks weights 8, 12, 16 and 24 in turn; c3weightCount is that weight's
                        // codeword count times the weight, one vector per position that can carry
                        // the +3.
                        if (wt < 0 || iw == c3weightCount[wt]) {	// move on to the next codeword weight
                            iw = 0;
                            wt++;
                            weight = weights[wt];
                            woffs = GolayOffsets[weight/4];
                        }
                        // i0 is the codeword within its weight group, i1 which of its set
                        // positions carries the +3.
                        int i0 = iw/weight;
                        int i1 = iw%weight;
                        // On a codeword's first vector, fills its ±1 signs and bounds the
                        // projection over every choice of +3 position.
                        if (i1 == 0) {
                            int c = GolayCodeBinary[woffs + i0];
                            nzli = GolayCodeCList[woffs + i0];
                            for (int j=0; j<24; j++)
                                pnt[j] = (c & (1<<j)) != 0 ? -1 : 1;
                            double sumsqmax = 0;
                            for (int j=0; j<3; j++) {
                                double[] bj = bi[j];
                                double min = 100000000;
                                double max = -100000000;
                                double dp = 0;
                                for (int k=0; k<24; k++) {
                                    double bjk = bj[k];
                                    if (pnt[k] == 1)
                                        dp += bjk;
                                    else {
                                        dp -= bjk;
                                        if (bjk < min)
                                            min = bjk;
                                        if (bjk > max)
                                            max = bjk;
                                    }
                                }
                                cdp[j] = dp;
                                // Making a codeword position +3 instead of -1 adds 4 times its
                                // basis entry, which is linear, so the largest |projection| comes
                                // from the smallest or largest entry among those positions.
                                double c3max = Math.max(Math.abs(dp + 4*min), Math.abs(dp + 4*max));
                                sumsqmax += c3max*c3max;
                            }
                            // Skips this codeword's remaining vectors: iw moves by weight, ic by
                            // weight-1 plus the loop's increment.
                            if (sumsqmax + dsq0 < 0) {
                                iw += weight;
                                ic += weight - 1;	// skip invalid ones
                                continue;
                            }
                        }
                        for (int j=0; j<3; j++) {
                            // Adding 4 times the entry turns that position's -1 into +3.
                            double sj = cdp[j] + 4 * bi[j][nzli[i1]];
                            s[j] = sj;
                            dsq += sj * sj;
                        }
                        iw++;
                    }
                    // Leech discs are coloured by class, one palette row per class.
                    int col = iclass;
                    // A negative dsq means the sphere misses the slice.
                    if (dsq >= 0) {
                        s[3] = Math.sqrt(dsq);	// radius
                        s[4] = col;		// colour
                        nspheres++;
                        // Every vector but the origin also gives its negation with the same radius
                        // and colour, hence the single origin row in sphereC's size.
                        if (iclass != 0) {
                            double[] t = sphereC[nspheres++];
                            t[0] = -s[0];
                            t[1] = -s[1];
                            t[2] = -s[2];
                            t[3] = s[3];
                            t[4] = s[4];
                        }
                    }
                }
            }
        }
        else {
            // Counts discs drawn in the current run of n consecutive indices starting at 1, n+1,
            // 2n+1 and so on; after three, the rest of the run is skipped.
            int ntadCount = 0;
            for (int i=0; i<npts; i++) {
                if (i % n == 1)	// 1, 9
                    ntadCount = 0;
                if (ntadCount == 3) {
                    // Jumps to the next run start: n = 4, i = 4 gives (i-1)%4 = 3 and i = 5; since
                    // npts-1 (12 or 120) is a multiple of n, the last jump lands exactly on npts.
                    i += n - ((i-1) % n);
                    if (i == npts)
                        break;
                    ntadCount = 0;
                }
                pnt = points[i];
                int col = colours[i];
                // E8 points from the reuse loop use basis 1 or 2; all others use basis 0.
                bi = basis[basisNumber[i]];
                nzli = nzl[i];
                double[] s = sphereC[nspheres];
                double dsq = dsq0;
                // Sums only over nonzero coordinates; the origin's nzl row is all zero and its
                // point is zero, so its projection is 0.
                for (int j=0; j<3; j++) {
                    int l = nzli[0];
                    double[] bj = bi[j];
                    double sj = bj[l] * pnt[l];
                    for (int k=1; k<nzc; k++) {
                        l = nzli[k];
                        sj += bj[l] * pnt[l];
                    }
                    dsq += sj * sj;
                    s[j] = sj;
                }
                // The origin lies in the slice, so its disc has the full sphere radius.
                if (i == 0)
                    dsq = rsq;		// ensure specified radius
                if (dsq >= 0) {
                    ntadCount ++;
                    s[3] = Math.sqrt(dsq);	// radius
                    s[4] = col;		// colour
                    nspheres++;
                    if (i != 0) {
                        double[] t = sphereC[nspheres++];
                        t[0] = -s[0];
                        t[1] = -s[1];
                        t[2] = -s[2];
                        t[3] = s[3];
                        t[4] = s[4];
                    }
                }
            }
        }

        // painter algorithm: sort spheres by depth

        if (nspheres > 0)
            Utils.qs(2, sphereC, 0, nspheres-1);

        /* And draw all the spheres */
        double denom = Math.sqrt(2.0625);
        // Unit light direction (1, 1, -0.25)/sqrt(2.0625), since 1 + 1 + 0.0625 = 2.0625.
        double rx = 1/denom;
        double ry = rx;
        double rz = -0.25/denom;
        // Each disc is a rim one pixel wider in shade 1 under a body in shade 2, then highlights
        // in shades 3 and 4.
        for (int i=0; i<nspheres; i++) {
            int irad = (int)(scale * sphereC[i][3]);
            int cx = wc + (int)(scale * sphereC[i][0]);
            int cy = hc + (int)(scale * sphereC[i][1]);
            int c = (int)(sphereC[i][4]);
            g.setColor(palette[c][1]);
            g.fillOval(cx - irad-1, cy - irad-1, 2*irad+3, 2*irad+3);
            g.setColor(palette[c][2]);
            g.fillOval(cx - irad, cy - irad, 2*irad+1, 2*irad+1);
            // Highlights cover one quadrant of normalised (x, y), drawn at cx - ix, cy - iy, so
            // they fall in the upper-left quarter of the disc.
            for (int ix=0; ix<=irad; ix++) {
                double x = ((double)ix) / irad;
                int pcol = -1;	// draw vertical line segments for each run of one highlight colour
                int py = 0;
                for (int iy=0; iy<=irad; iy++) {
                    double y = ((double)iy) / irad;
                    double zsq = 1 - x*x - y*y;
                    int col = -1;
                    if (zsq >= 0) {
                        double z = Math.sqrt(zsq);	// z is on surface of sphere at this point
                        // reflected light direction against the light source
                        double dp = 2*x*z*rx + 2*y*z*ry + (2*z*z - 1)*rz;
                        // The viewing direction (0,0,1) reflected about normal (x,y,z) is (2xz,
                        // 2yz, 2z²-1); above 0.98 alignment with the light gives shade 4, above
                        // 0.9 shade 3, otherwise no highlight.
                        if (dp > 0.98)
                            col = 4;
                        else if (dp > 0.9)
                            col = 3;
                    }
                    // Each column is drawn as vertical runs: when the shade changes, a segment in
                    // the previous shade ends at iy-1, and runs with no highlight (-1) are not
                    // drawn.
                    if (col != pcol) {
                        if (pcol >= 0) {
                            g.setColor(palette[c][pcol]);
                            g.drawLine(cx - ix, cy - py, cx - ix, cy - (iy-1));
                        }
                        py = iy;
                        pcol = col;
                    }
                }
            }
        }

        // A new packing changed idim, so the status text is refreshed if the pointer is inside.
        if (frameCount == 0 && mouseIN)
            mouseEntered(null);	// show default status

    }

    String statusString = "";
    /**
     * Remembers the text so maybeShowStatus can also paint it into each frame.
     */
    public void showStatus(String s) {
        super.showStatus(s);
        statusString = s;
    }
    /**
     * An empty string, as set on mouse exit, draws nothing.
     */
    void maybeShowStatus(Graphics g) {
        if (statusString.length() != 0)
            GraphicsUtils.showStatus(statusString, g, this);
    }

    public synchronized void mouseEntered(MouseEvent e) {
        mouseIN = true;
        if (idim >= 0)
            showStatus(txtList[idim] + " lattice packing; click for next");
    }
    public synchronized void mouseExited(MouseEvent e) {
        mouseIN = false;
        showStatus("");
    }
    /**
     * Shows the current lattice's name at once; the next update advances idim and drawLattice
     * refreshes the text for the new one.
     */
    public synchronized void mousePressed(MouseEvent e) {
        frameCount = 0;		// start the next packing on the next update
        mouseEntered(null);
    }
    public void mouseReleased(MouseEvent e) { }
    public void mouseClicked(MouseEvent e) { }

}
