package egan.geometry;

import egan.util.Utils;

import java.util.Vector;

/**
 A GonND is a polygon in R^N formed by
 a single closed loop of line segments in R^N.
 */

public class GonND implements BSPobject {
    /**
     * Number of coordinates read from each vertex; vertex arrays may be longer but only the first
     * dim entries are used.
     */
    public int dim;
    public int nvert;
    public double vertices[][];
    /**
     * Starts at 1 for three or fewer vertices, since a triangle or smaller loop is always convex;
     * otherwise it is computed lazily by convex().
     */
    private int convexity; // 1 if convex, 0 if not convex, -1 if not yet determined
    public int surfaceID;     // id to refer to surface
    public int flags; // extra properties of this face.
    public int edgeIDs[];  // per-edge flags combined with the original edge index
    public final static int
            EDGE_ORIGINAL = 0x40000000,
            EDGE_INTERNAL = 0x20000000,
            EDGE_POSITIVE = 0x10000000,
            EDGE_NEGATIVE = 0x08000000,
            EDGE_FROM_SPLIT = EDGE_POSITIVE | EDGE_NEGATIVE,
            EDGE_IN_CONTENT = 0x04000000,
            EDGE_CUT_AT_START = 0x02000000,
            EDGE_CUT_AT_END = 0x01000000,
            EDGE_CUT = EDGE_CUT_AT_START | EDGE_CUT_AT_END,
            EDGE_ID = 0xffff;

    public GonND(int dim, double vertices[][], int nvert) {
        this.dim = dim;
        // The array is kept by reference, so translate and scale change the caller's points as
        // well.
        this.vertices = vertices;
        this.nvert = nvert;
        convexity = (nvert <= 3 ? 1 : -1);
    }

    public GonND(int dim, double vertices[][], int firstvert, int nvert) {
        this.dim = dim;
        this.vertices = new double[nvert][];
        // Only the row references are copied, so the new gon shares its vertex points with the
        // source array.
        for (int v = 0; v < nvert; v++) this.vertices[v] = vertices[firstvert + v];
        this.nvert = nvert;
        convexity = (nvert <= 3 ? 1 : -1);
    }

    public GonND(int dim, double vertices[][], int nvert, boolean known) {
        this(dim, vertices, nvert);
        // A known gon is marked convex; otherwise it is marked not convex, so convex() will not
        // recompute it.
        convexity = (known ? 1 : 0);
    }

    public GonND(int dim, double vertices[][], int firstvert, int nvert, boolean known) {
        this(dim, vertices, firstvert, nvert);
        convexity = (known ? 1 : 0);
    }

    /**
     * Builds a gon of the same dimension sharing the given points; BSPsplit creates its pieces
     * through this.
     */
    public GonND newGon(double vertices[][], int firstvert, int nvert) {
        return new GonND(dim, vertices, firstvert, nvert);
    }

    public void translate(double delta[]) {
        for (int i = 0; i < nvert; i++) {
            double pt[] = vertices[i];
            for (int d = 0; d < dim; d++) pt[d] += delta[d];
        }
    }

    /**
     * Mean of the vertices, with each term divided by nvert as it is summed; zero vertices give
     * NaN coordinates.
     */
    public double[] com() {
        double result[] = new double[dim];
        for (int ptI = 0; ptI < nvert; ptI++) {
            double pt[] = vertices[ptI];
            for (int j = 0; j < dim; j++) result[j] += pt[j] / nvert;
        }
        return result;
    }

    /**
     * Scales about the vertex mean, so for example factor 0.5 moves each vertex halfway toward it.
     */
    public void scale(double factor) {
        double com[] = com();
        for (int ptI = 0; ptI < nvert; ptI++) {
            double pt[] = vertices[ptI];
            for (int j = 0; j < dim; j++) pt[j] = com[j] + factor * (pt[j] - com[j]);
        }
    }

    /**
     * Caches the result in convexity, so later edits to the vertices are not re-checked.
     */
    public boolean convex() {
        boolean yesno = true;
        if (convexity < 0) {
            // determine whether all vertices turn in the same sense
            if (nvert > 3) done:{
                double edgeVecs[][] = edgeVectors();
                for (int the = 0; the < nvert; the++) {
                    // sign of dot product of cross products will tell sense of rotation
                    double ee1[] = edgeVecs[the], ee2[] = edgeVecs[(the + 1) % nvert], ee3[] = edgeVecs[(the + 2) % nvert], dp = 0;
                    for (int d = 0; d < dim; d++)
                        for (int e = d + 1; e < dim; e++)
                            dp += (ee1[d] * ee2[e] - ee1[e] * ee2[d]) * (ee2[d] * ee3[e] - ee2[e] * ee3[d]);
                    if (dp < 0) {
                        yesno = false;
                        break done;
                    }
                }
            }
            convexity = (yesno ? 1 : 0);
        }
        return convexity == 1;
    }

    public double[][] edgeVectors() {
        double edgeVecs[][] = new double[nvert][dim];
        for (int the = 0; the < nvert; the++) {
            double p1[] = vertices[the], p2[] = vertices[(the + 1) % nvert], tp[] = edgeVecs[the];
            for (int d = 0; d < dim; d++) tp[d] = p2[d] - p1[d];
        }
        return edgeVecs;
    }

    public void setEdgeIDs() {    // for free-standing gons that came from nowhere
        edgeIDs = new int[nvert];
        for (int i = 0; i < nvert; i++) edgeIDs[i] = EDGE_ORIGINAL | i;
    }

    /**
     * Classifies vertices against plane (plane[0..dim-1]·x = plane[dim]) and returns 0 if all are
     * within tolerance, -1 or 1 if the gon lies on one side, or 2 if it crosses. On 2, cutPts[b]
     * is set for each edge b->b+1 that crosses the plane, and pairs of plane points are linked:
     * negative link values are -1-vertex, positive ones are 1+edge, and 0 means unlinked.
     */
    public int splitLinks(double plane[], double tolerance, PointManager pm,   // input
                          int side[], int outCutLinks[], int outCornerLinks[], double cutPts[][]) {
        int leftCt = 0, rightCt = 0, tolCt = 0;
        double offset = -plane[dim];
        double distances[] = new double[nvert];
        for (int pt = 0; pt < nvert; pt++) {
            double cp = offset;
            double pvect[] = vertices[pt];
            for (int d = 0; d < dim; d++) cp += plane[d] * pvect[d];
            distances[pt] = cp; // save distances for later
            if (Math.abs(cp) <= tolerance) {
                side[pt] = 0;
                tolCt++;
            } else if (cp < 0) {
                side[pt] = -1;
                leftCt++;
            } else {
                side[pt] = 1;
                rightCt++;
            }
        }

        //find tolerance points sandwiched between two points on same side and collect
        if (nvert > 3 && tolCt != 0 && tolCt != nvert) {
            for (int ai = 0; ai < nvert; ai++) {
                int bi = (ai + 1) % nvert, ci = (ai + 2) % nvert;
                if (side[bi] == 0 && side[ai] != 0 && side[ai] == side[ci]) {
                    side[bi] = side[ai];
                    tolCt--;
                    if (side[bi] == 1) rightCt++;
                    else leftCt++;
                }
            }
        }

        // The order matters: the all-on-plane case is tested before the one-sided cases, because a
        // fully coplanar gon would also pass those tests.
        if (tolCt == nvert) return 0;
        if (leftCt + tolCt == nvert) return -1;
        if (rightCt + tolCt == nvert) return 1;
        // A null outCutLinks asks only for the classification, so the links are not built.
        if (outCutLinks == null) return 2;

        // gather points on the plane, interpolating new ones where edges cross it
        double newPoints[][] = new double[2 * nvert][];
        int direct[] = new int[2 * nvert];
        int ptCt = 0;

        for (int b = 0; b < nvert; b++) {
            // negative entries index vertices, positive ones index cut points
            double po = side[b];
            if (po == 0) {
                newPoints[ptCt] = vertices[b];
                direct[ptCt++] = -1 - b;
            } else {
                int a = (b + 1) % nvert;
                if (po * side[a] == -1) {   // opposite signs, so there is one crossing
                    // Linear interpolation by signed distance; for example da=1 and db=-3 gives
                    // f=0.25, a quarter of the way from vertex b to vertex a.
                    double da = distances[b], db = distances[a], f = da / (da - db), gg = 1 - f;
                    double x[] = new double[dim], pa[] = vertices[b], pb[] = vertices[a];
                    int i;
                    for (i = 0; i < dim; i++) x[i] = f * pb[i] + gg * pa[i];
                    if (pm == null) cutPts[b] = x;
                    else cutPts[b] = pm.findOrAdd(x, 0).pt;  // add a guy to the manager
                    newPoints[ptCt] = cutPts[b];
                    direct[ptCt++] = 1 + b;
                }
            }
        }
        // we might accidentally find 1 or 0 crossings but tolerance points
        if (ptCt < 2) return rightCt > 0 ? 1 : -1;

        int nl = ptCt;

        // sort along line between first two points
        double sortKey[] = new double[ptCt];
        double basisPt[] = newPoints[0], zz[] = newPoints[1], hV[] = new double[dim];
        // make raw vector
        for (int d = 0; d < dim; d++) hV[d] = zz[d] - basisPt[d];
        // Projecting onto the first chord direction orders the collinear plane points along their
        // common line; the origin of the projection does not matter.
        for (int iv = 0; iv < ptCt; iv++) // dp is good enough key
            sortKey[iv] = Utils.dot(hV, newPoints[iv]);

        boundarySort(sortKey, direct, ptCt);

        // link the sorted points in consecutive pairs
        int added1 = 0;
        int ii = 0, ilast = 0;
        while (ii < nl) {
            int it;
            if (added1 == 0) { // start a new pair
                // Two adjacent gon vertices that sort next to each other form an edge already on
                // the plane, so the first one is skipped and no chord is made.
                if (ii + 1 < nl && direct[ii] < 0 && direct[ii + 1] < 0) {
                    // paired original verts
                    int vI1 = -1 - direct[ii], vI2 = -1 - direct[ii + 1];
                    if (vI1 == (vI2 + 1) % nvert || vI2 == (vI1 + 1) % nvert) {
                        ii++;
                        continue;
                    } //skip double corner
                }
                ilast = direct[ii];
                added1++;
            } else {
                it = direct[ii];
                // Each link is stored at both ends, so a chord can be walked from either endpoint.
                if (ilast < 0) outCornerLinks[-1 - ilast] = it;
                else outCutLinks[ilast - 1] = it;
                if (it < 0) outCornerLinks[-1 - it] = ilast;
                else outCutLinks[it - 1] = ilast;
                added1--;
            }
            ii++;
        }
        return 2;     // reorg successful
    }

    /**
     * Returns the segments where the plane meets the gon as {start, end} pairs, from corner links
     * first and then from cut links, followed by in-plane edges when keepTolerances is set.
     * offPlane[0] flags those in-plane edges.
     */
    public double[][][] splitSegs(double plane[], double tolerance, PointManager pm, boolean keepTolerances, boolean offPlane[][]) {
        int side[] = new int[nvert], cutLinks[] = new int[nvert], cornerLinks[] = new int[nvert];
        double cutPts[][] = new double[nvert][];
        splitLinks(plane, tolerance, pm, side, cutLinks, cornerLinks, cutPts);

        int cutCt = 0, coplanarCt = 0;
        for (int i = 0; i < nvert; i++) {
            if (cutLinks[i] != 0 || cornerLinks[i] != 0) cutCt++;
            if (keepTolerances && side[i] == 0 && side[(i + 1) % nvert] == 0) coplanarCt++;
        }

        // Each chord is counted once at each of its two endpoints, so the count is halved.
        double[][][] rvect = new double[coplanarCt + cutCt / 2][2][];

        if (offPlane != null && keepTolerances) offPlane[0] = new boolean[coplanarCt + cutCt / 2];

        int nsave = 0;
        for (int a = 0; a < nvert; a++) {
            int otl;
            if ((otl = cornerLinks[a]) != 0) {
                double z[][] = rvect[nsave++];
                z[0] = vertices[a];
                // Clearing the partner link stops the same chord from being emitted again from its
                // other end.
                cornerLinks[a] = 0;  // mark both ends as used
                if (otl < 0) {
                    z[1] = vertices[-1 - otl];
                    cornerLinks[-1 - otl] = 0;
                } else {
                    z[1] = cutPts[otl - 1];
                    cutLinks[otl - 1] = 0;
                }
            }
        }

        for (int a = 0; a < nvert; a++) { // now collect segments starting at cut points
            int otl;
            if ((otl = cutLinks[a]) == 0) continue;
            double z[][] = rvect[nsave++];
            z[0] = cutPts[a];
            cutLinks[a] = 0;
            if (otl < 0) {
                z[1] = vertices[-1 - otl];
                cornerLinks[-1 - otl] = 0;
            } else {    // pick next pt list from cutpts
                z[1] = cutPts[otl - 1];
                cutLinks[otl - 1] = 0;
            }
        }

        // also collect edges lying in the plane if asked

        if (keepTolerances) {
            for (int a = 0; a < nvert; a++) {
                int b = (a + 1) % nvert;
                if (side[a] != 0 || side[b] != 0) continue;
                double z[][] = rvect[nsave];
                z[0] = vertices[a];
                z[1] = vertices[b];
                if (offPlane != null) offPlane[0][nsave] = true;
                nsave++;
            }
        }
        return rvect;
    }

    // posConts, coplanarConts and negConts receive the results; returns -1, 0 or 1 for the side
    // the gon lies on, or 2 if it was split

    @Override
    public int BSPsplit(double plane[], int nextID, Vector<BSPobject> vpnf,
                        double tolerance, PointManager pm,
                        Vector<BSPobject> posConts, Vector<BSPobject> coplanarConts, Vector<BSPobject> negConts) {
        // link up the points where the boundary meets the plane
        int ord[] = new int[nvert];
        int nextpts[] = new int[nvert];
        int nextCorners[] = new int[nvert];
        double nsplitpts[][] = new double[nvert][];
        int result = splitLinks(plane, tolerance, pm, ord, nextpts, nextCorners, nsplitpts);

        if (result != 2) {

            // can't split; determine which side of plane we're on and pass on unchanged
            if (result == 0) { if (coplanarConts != null) coplanarConts.addElement(this); }
            else if (result == -1) {if (negConts != null)   negConts.addElement(this);}
            else if (result == 1) { if (posConts != null)   posConts.addElement(this);}

            return result;
        }

        // normal path, splits into new polys on each side
        if (posConts != null && negConts != null) {
            double newPts[][] = new double[2 * nvert][];
            int newEdgeIDs[] = null;
            boolean trackEdges = (edgeIDs != null);
            if (trackEdges) newEdgeIDs = new int[2 * nvert];

            boolean visited[] = new boolean[nvert];

            for (int sv = 0; sv < nvert; sv++) {
                // find the first unvisited vertex off the plane
                int negFlag = 0;
                int currV = 0;
                // Each pass starts a new piece at an unvisited vertex off the plane; its side
                // decides which list the piece goes into.
                while (currV < nvert) {
                    negFlag = ord[currV];
                    if (negFlag != 0 && visited[currV] == false) break;
                    currV++;
                }
                if (currV == nvert) return 2; // break if done

                // now zip around until u get back to beginning
                int ptCt = 0;
                int startV = currV;
                int newEdgeFlags = nextID;
                newEdgeFlags |= (negFlag < 0 ? EDGE_NEGATIVE : EDGE_POSITIVE);
                // Walks the boundary, jumping across the plane along the chord links whenever a
                // cut point or linked corner is reached, until the walk returns to its start.
                do {
                    double pt[] = null;
                    int nextV = 0;
                    newPts[ptCt] = vertices[currV];
                    if (trackEdges) {
                        newEdgeIDs[ptCt] = edgeIDs[currV];
                    }
                    ptCt++;
                    visited[currV] = true;

                    if ((pt = nsplitpts[currV]) != null) {
                        newPts[ptCt] = pt;
                        if (trackEdges) {
                            // The edge entering the cut point is marked as ending at the cut; the
                            // edge that follows lies along the plane.
                            newEdgeIDs[ptCt - 1] |= EDGE_CUT_AT_END;
                            newEdgeIDs[ptCt] = newEdgeFlags; // new edge along the cutting plane
                        }
                        ptCt++;
                        nextV = nextpts[currV];
                    } else {
                        currV = (currV + 1) % nvert;
                        if (ord[currV] == 0 && nextCorners[currV] != 0) {
                            newPts[ptCt] = vertices[currV];
                            if (trackEdges) {
                                newEdgeIDs[ptCt] = newEdgeFlags;
                            }
                            ptCt++;
                            nextV = nextCorners[currV];
                        }
                    }

                    if (nextV != 0) {
                        int tcc;
                        if (nextV < 0) currV = -1 - nextV;
                        else {
                            newPts[ptCt] = nsplitpts[tcc = nextV - 1];
                            if (trackEdges) {
                                // The edge leaving a cut point keeps the ID of the edge it came
                                // from, marked as cut at its start.
                                newEdgeIDs[ptCt] = edgeIDs[tcc] | EDGE_CUT_AT_START;
                            }
                            ptCt++;
                            currV = (tcc + 1) % nvert;
                        }
                    }

                } while (currV != startV);

                // newPts is a scratch array reused for every piece; newGon copies only the row
                // references out of it.
                GonND newGon = newGon(newPts, 0, ptCt); // split
                newGon.surfaceID = surfaceID;
                newGon.flags = flags;
                if (trackEdges) {
                    newGon.edgeIDs = new int[ptCt];
                    System.arraycopy(newEdgeIDs, 0, newGon.edgeIDs, 0, ptCt);
                    if (vpnf != null) {
                        newGon.markEdges(plane, vpnf, newEdgeFlags, tolerance, pm); // fix edge info to reflect splits
                    }
                }

                if (negFlag < 0) negConts.addElement(newGon); // put in basket
                else posConts.addElement(newGon);
            }
            return 2;
        }
        return 2;
    }

    public void markEdges(double plane[], Vector<BSPobject> lowerCoplanars, int newSideFlag,
                          double tolerance, PointManager pm) {
    }

    // selection sort of samps into ascending order, carrying directions along
    static void boundarySort(double samps[], int directions[], int ptCt) {
        for (int offset = 0; offset < ptCt - 1; offset++) {
            // hi is index of smallest remaining value.  look through remaining values to find smallest
            double bval = Double.POSITIVE_INFINITY;
            int hi = -1;
            for (int j = offset; j < ptCt; j++) {
                double newhi;
                if ((newhi = samps[j]) < bval) {
                    bval = newhi;
                    hi = j;
                }
            }
            // replace smallest remaining with lowest remaining, to shrink unconsumed set by one.
            if (hi != offset) {
                samps[hi] = samps[offset];
                samps[offset] = bval;
                int cv = directions[hi];
                directions[hi] = directions[offset];
                directions[offset] = cv;
            }
        }
    }
}
