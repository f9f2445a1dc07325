package egan.geometry;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

public class GeometryTest {

    @Test
    public void pointManagerFindsPointsWithinItsToleranceAndAddsOthers() {
        // The tolerance is 0.1: (0.06, 0.06) lies about 0.085 from the origin, so it maps to point
        // 0. `ptI` is the index passed when a point was first added.
        PointManager pm = new PointManager(2, 0.1);
        double[] a = { 0, 0 };
        assertSame(a, pm.findOrAdd(a, 0).pt);
        double[] b = { 1, 0 };
        assertEquals(1, pm.findOrAdd(b, 1).ptI);
        assertEquals(0, pm.findOrAdd(new double[] { 0.06, 0.06 }, 2).ptI);
        assertEquals(1, pm.find(new double[] { 0.95, 0.05 }).ptI);
        assertNull("find adds nothing", pm.find(new double[] { 0.5, 0.5 }));
        // just past the tolerance is a new point
        assertEquals(3, pm.findOrAdd(new double[] { 0, 0.1001 }, 3).ptI);
        assertEquals(0, pm.findOrAdd(new double[] { 0, -0.0999 }, 4).ptI);
        assertNull(new PointManager(2, 0.1).find(a));
        // turned a quarter turn, the tree finds each point where it went and adds no copy
        pm.transform(new double[][] { { 0, -1 }, { 1, 0 } });
        assertEquals(1, pm.find(new double[] { 0, 1 }).ptI);
        assertEquals(3, pm.findOrAdd(new double[] { -0.1001, 0 }, 5).ptI);
    }

    /**
     * The corners run counterclockwise from (x0, y0).
     */
    static double[][] square(double x0, double y0, double x1, double y1) {
        return new double[][] { { x0, y0 }, { x1, y0 }, { x1, y1 }, { x0, y1 } };
    }

    @Test
    public void gon2DAreaContainsAndInteriorPoint() {
        Gon2D sq = new Gon2D(square(0, 0, 2, 1), 4);
        assertEquals(2, sq.area(), 1e-12);
        assertTrue(sq.contains(new double[] { 1.5, 0.5 }));
        assertTrue("the edge counts as inside", sq.contains(new double[] { 2, 0.5 }));
        assertFalse(sq.contains(new double[] { 2.1, 0.5 }));
        // For this rectangle the interior point is its centre, (1, 0.5).
        assertArrayEquals(new double[] { 1, 0.5 }, sq.interiorPoint(), 1e-12);

        // The same unit square listed clockwise: `validate` sets `clockwise`, and `area` still
        // comes out positive.
        Gon2D cw = new Gon2D(new double[][] { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 1, 0 } }, 4);
        cw.validate();
        assertTrue(cw.clockwise);
        assertEquals(1, cw.area(), 1e-12);
        assertTrue(cw.contains(new double[] { 0.5, 0.5 }));

        // an L shape is not convex: containment by ray casting, an interior point inside it
        Gon2D ell = new Gon2D(new double[][] { { 0, 0 }, { 3, 0 }, { 3, 1 }, { 1, 1 }, { 1, 3 }, { 0, 3 } }, 6);
        assertFalse(ell.convex());
        // The L's area is the 3 × 3 square minus the missing 2 × 2 corner: 9 − 4 = 5.
        assertEquals(5, ell.area(), 1e-12);
        assertTrue(ell.contains(new double[] { 0.5, 2.5 }));
        assertFalse(ell.contains(new double[] { 2, 2 }));
        assertArrayEquals(new double[] { 1.5, 0.75 }, ell.interiorPoint(), 1e-12);

        // `Gon2D(6)` has the area of a regular hexagon with unit side, 3√3/2 ≈ 2.598.
        Gon2D hex = new Gon2D(6);
        assertEquals(3 * Math.sqrt(3) / 2, hex.area(), 1e-12);
    }

    @Test
    public void disjointCutsOverlappingSquaresIntoPieces() {
        // The squares overlap in the 1 × 1 square from (1, 1) to (2, 2). Each remainder is an L of
        // area 4 − 1 = 3, so three pieces total 3 + 3 + 1 = 7. `inGons` flags which source squares
        // cover a piece.
        Gon2D[] sq = { new Gon2D(square(0, 0, 2, 2), 4), new Gon2D(square(1, 1, 3, 3), 4) };
        sq[0].group = 1;
        sq[1].group = 2;
        Vector<BSPobject> pieces = new Vector<>();
        int n = Gon2D.disjoint(sq, 2, pieces, true, false, 1e-9);
        assertEquals(3, n);
        double total = 0;
        int both = 0;
        for (BSPobject o : pieces) {
            Gon2D p = (Gon2D) o;
            total += p.area();
            assertTrue(p.inGons[0] || p.inGons[1]);
            if (p.inGons[0] && p.inGons[1]) {
                both++;
                assertEquals("the overlap", 1, p.area(), 1e-9);
                assertTrue(p.contains(new double[] { 1.5, 1.5 }));
            } else {
                assertEquals(3, p.area(), 1e-9);
                assertTrue(p.contains(p.inGons[0] ? new double[] { 0.5, 0.5 } : new double[] { 2.5, 2.5 }));
            }
        }
        assertEquals(1, both);
        assertEquals(7, total, 1e-9);
    }

    @Test
    public void planarGraphMergesEdgesJoiningTheSameNodes() {
        PlanarGraph g = new PlanarGraph(4, 4, 4, 4, 2, 1e-9);
        // Repeating a coordinate returns the node already made there, so both edges join the same
        // two nodes and `a.valence` counts both before the merge.
        GraphNode a = g.createNodeIfDistinct(new double[] { 0, 0 }, null);
        GraphNode b = g.createNodeIfDistinct(new double[] { 1, 0 }, null);
        assertSame(a, g.createNodeIfDistinct(new double[] { 0, 0 }, null));
        boolean[][] f1 = new boolean[2][3], f2 = new boolean[2][3];
        f1[0][0] = true;
        f2[0][1] = true;
        g.createEdge(a, b, f1);
        g.createEdge(b, a, f2);
        assertEquals(2, a.valence);
        g.planarDecompose(2);
        assertEquals(1, g.nEdges);
        // The merge keeps the flags of both edges. Since the second edge ran b to a, its side-0
        // flag lands on side 1 of the merged edge.
        boolean[][] merged = (boolean[][]) g.edges[0].extra;
        assertTrue(merged[0][0]);
        assertTrue("the reversed edge's side 0 is side 1", merged[1][1]);
        assertSame(g.edges[0], a.edgeTo(b));
        assertNull(b.edgeTo(b));
    }

    // a unit square in the plane z = 0
    static Gon3D square3D() {
        return new Gon3D(new double[][] { { 0, 0, 0 }, { 1, 0, 0 }, { 1, 1, 0 }, { 0, 1, 0 } }, 4);
    }

    @Test
    public void bspSplitsGonsByPlanesAndReadsThemBackInOrder() {
        Gon3D sq = square3D();
        // The square's plane has normal (0, 0, 1) and offset 0.
        assertArrayEquals(new double[] { 0, 0, 1, 0 }, sq.plane(), 1e-12);
        BSP bsp = new BSP(3, null, -1, 1e-9, new PointManager(3, 1e-9), sq);
        // the plane x = 0.25 cuts the square
        bsp.add(new Vector<BSPobject>(), new double[] { 1, 0, 0, 0.25 }, 1, false);
        assertEquals(2, bsp.count());
        Vector<BSPobject> order = bsp.toVector();
        GonND first = (GonND) order.get(0), second = (GonND) order.get(1);
        assertEquals(4, first.nvert);
        // the positive side's subtree is read first
        for (int i = 0; i < first.nvert; i++)
            assertTrue(first.vertices[i][0] >= 0.25 - 1e-12);
        for (int i = 0; i < second.nvert; i++)
            assertTrue(second.vertices[i][0] <= 0.25 + 1e-12);

        // a gon lying in the plane stays at the node; one wholly on a side goes down
        Gon3D inPlane = new Gon3D(new double[][] { { 0.25, 0, 0 }, { 0.25, 1, 0 }, { 0.25, 1, 1 } }, 3);
        Gon3D right = new Gon3D(new double[][] { { 2, 0, 0 }, { 3, 0, 0 }, { 3, 1, 0 } }, 3);
        bsp.add(inPlane, null, 2, false);
        bsp.add(right, null, 3, false);
        order = bsp.toVector();
        assertEquals(4, order.size());
        assertTrue(order.indexOf(right) < order.indexOf(inPlane));
        assertTrue(bsp.contents.contains(inPlane));
    }

    @Test
    public void splitSegsGivesWhereAPlaneMeetsAGon() {
        Gon3D sq = square3D();
        // The plane y = 0.5 meets the square in one segment at y = 0.5 spanning x from 0 to 1,
        // length 1.
        double[][][] segs = sq.splitSegs(new double[] { 0, 1, 0, 0.5 }, 1e-9, null, false, null);
        assertEquals(1, segs.length);
        assertEquals(0.5, segs[0][0][1], 1e-12);
        assertEquals(0.5, segs[0][1][1], 1e-12);
        assertEquals(1, Math.abs(segs[0][0][0] - segs[0][1][0]), 1e-12);
        // an edge lying in the plane, when asked for
        boolean[][] off = new boolean[1][];
        segs = sq.splitSegs(new double[] { 0, 1, 0, 0 }, 1e-9, null, true, off);
        assertEquals(1, segs.length);
        assertTrue(off[0][0]);
        assertEquals(0, segs[0][0][1], 0);
        int[] side = new int[4];
        // The return value gives the gon's side: −1 when every corner has x < 5, and 0 when the
        // gon lies in the plane z = 0. Below, 1 when the corners are on the plane or at x = 1.
        assertEquals(-1, sq.splitLinks(new double[] { 1, 0, 0, 5 }, 1e-9, null, side, null, null, null));
        assertEquals(0, sq.splitLinks(new double[] { 0, 0, 1, 0 }, 1e-9, null, side, null, null, null));
        // three corners in a row on the plane and the rest on one side: no crossing
        Gon3D pent = new Gon3D(new double[][] { { 0.25, 0, 0 }, { 0.25, 0.5, 0 }, { 0.25, 1, 0 }, { 1, 1, 0 }, { 1, 0, 0 } }, 5);
        assertEquals(1, pent.splitLinks(new double[] { 1, 0, 0, 0.25 }, 1e-9, null, new int[5], null, null, null));
    }

    @Test
    public void splitPiecesMarkTheirCutEdgesWhereOtherGonsMeetThem() {
        Gon3D sq = square3D();
        // Setting edge IDs first lets the split pieces carry the `EDGE_ORIGINAL` mark on their
        // three uncut edges.
        sq.setEdgeIDs();
        // a wall across x = 0.5 that covers y from 0.25 to 0.75 only
        Gon3D wall = new Gon3D(new double[][] { { 0.5, 0.25, -1 }, { 0.5, 0.75, -1 }, { 0.5, 0.75, 1 }, { 0.5, 0.25, 1 } }, 4);
        Vector<BSPobject> others = new Vector<>();
        others.add(wall);
        Vector<BSPobject> pos = new Vector<>(), neg = new Vector<>();
        int flag = 7;
        assertEquals(2, sq.BSPsplit(new double[] { 1, 0, 0, 0.5 }, flag, others, 1e-9, null, pos, null, neg));
        assertEquals(1, neg.size());
        assertEquals(1, pos.size());
        // In each half, the edge carrying the 0x4000000 bit lies on x = 0.5 with length 0.5, the
        // stretch y from 0.25 to 0.75 that the wall spans.
        for (BSPobject o : new BSPobject[] { neg.get(0), pos.get(0) }) {
            Gon3D piece = (Gon3D) o;
            int covered = 0, original = 0;
            for (int i = 0; i < piece.nvert; i++) {
                if ((piece.edgeIDs[i] & 0x4000000) != 0) {
                    covered++;
                    double[] a = piece.vertices[i], b = piece.vertices[(i + 1) % piece.nvert];
                    assertEquals(0.5, a[0], 1e-12);
                    assertEquals(0.5, Math.abs(a[1] - b[1]), 1e-12);
                }
                if ((piece.edgeIDs[i] & GonND.EDGE_ORIGINAL) != 0)
                    original++;
            }
            assertEquals("the wall covers half the cut edge", 1, covered);
            assertEquals(3, original);
        }
    }

    @Test
    public void sphericalTriangle234TilesTheSphereWith48Triangles() {
        // The angle at vertex 0 is π/2, as checked below. With angles π/2, π/3 and π/4, the
        // triangle's area is π/12, and 4π ÷ (π/12) = 48 tiles.
        SphericalTriangle t = new SphericalTriangle(new int[][] { { 1, 2 }, { 1, 3 }, { 1, 4 } });
        SphericalTriangle[] tiles = t.tiling(60);
        int n = 0;
        // `tiling(60)` returns an array whose filled tiles come before the first null, so counting
        // stops there or at the array's end.
        while (n < tiles.length && tiles[n] != null)
            n++;
        assertEquals(48, n);
        for (int i = 0; i < n; i++)
            for (int k = 0; k < 3; k++) {
                // Links are mutual: neighbour k links back to this tile through edge
                // `linkEdges[k]`, and neighbours have opposite parity.
                assertNotNull("every edge is linked", tiles[i].links[k]);
                assertSame(tiles[i], tiles[i].links[k].links[tiles[i].linkEdges[k]]);
                assertEquals(-tiles[i].parity, tiles[i].links[k].parity);
            }
        // the angle at vertex 0 is pi/2: the edges meeting there are perpendicular
        double[] v0 = t.vertices[0];
        assertEquals(0, dot(t.edgeNormals[1], t.edgeNormals[2]), 1e-9);
        assertEquals(1, dot(v0, v0), 1e-12);

        // The in-centre is a unit vector with equal dot products with all three edge normals, so
        // it is equally far from each edge.
        double[] c = t.inCentre();
        assertEquals(1, dot(c, c), 1e-9);
        double r = dot(c, t.edgeNormals[0]);
        assertEquals(r, dot(c, t.edgeNormals[1]), 1e-9);
        assertEquals(r, dot(c, t.edgeNormals[2]), 1e-9);

        double[] alpha = { 0.9, 0.8, 0.85 };
        // `pointFromAngles` returns p with p · vᵢ = alphaᵢ for each vertex.
        double[] p = t.pointFromAngles(alpha);
        for (int i = 0; i < 3; i++)
            assertEquals(alpha[i], dot(p, t.vertices[i]), 1e-9);

        // a rotation moves every shared vertex once
        double[][] rot = { { 0, -1, 0 }, { 1, 0, 0 }, { 0, 0, 1 } };
        double[] before = tiles[7].vertices[1].clone();
        for (int i = 0; i < n; i++)
            tiles[i].rotate(rot);
        // The matrix sends (x, y, z) to (−y, x, z).
        assertArrayEquals(new double[] { -before[1], before[0], before[2] }, tiles[7].vertices[1], 1e-12);
    }

    /**
     * Uses only the first three components.
     */
    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
