package egan.geometry;

import egan.util.Utils;

/**
 * Spherical triangle tile with angles pi*p/q, linked by reflection across its edges into a tiling
 * of the sphere.
 */
public class SphericalTriangle {
  // The angle at each vertex as a fraction of pi: {numerator, denominator}.
  public int[][] vA;

  // The vertices, as unit vectors; they may be shared with other tiles.
  public double[][] vertices;

  // A vertex shared by several triangles is owned by one of them; these
  // record the owning triangle and its index for that vertex.
  public SphericalTriangle[] vertexOwner;
  public int vertexNumber[];

  // The unit normal to the plane of each edge of the tile gives us a simple
  // way of computing reflections

  public double[][] edgeNormals;

  // A triangle in a tiling will normally be linked to three other triangles,
  // across its three edges.

  public SphericalTriangle[] links;
  public int[] linkEdges;

  // The product of the reflections that carried the original triangle onto
  // this one

  public double isometry[][];

  /**
   * parity starts at 1 and flips on each reflection, so triangles of opposite parity are mirror
   * images.
   */
  public int parity, // 1 orientation-preserving, -1 if reflection; product along links

             tilingFlags; // Bit k is set once the tiling has reflected this triangle across edge k

  // The sequence of edges crossed to reach this triangle from the first tile
  public int nsteps;
  public int[] steps;
  public int id;

  public SphericalTriangle (int[][] vA) {
    this.vA = vA;

    links = new SphericalTriangle[3];
    linkEdges = new int[3];

    double a[] = {
      Math.PI*vA[0][0] / vA[0][1],
      Math.PI*vA[1][0] / vA[1][1],
      Math.PI*vA[2][0] / vA[2][1],
    };
    double c[] = {
      Math.cos(a[0]),  Math.sin(a[0]),
      Math.cos(a[1]),  Math.sin(a[1]),
      Math.cos(a[2]),  Math.sin(a[2])
    };
    // Spherical law of cosines for angles: cos of the side between vertex 0 and vertex 2 is (cos
    // a1 + cos a0 cos a2) / (sin a0 sin a2).
    double cz = (c[2] + c[0]*c[4]) / (c[1]*c[5]);
    // Math.abs guards against a slightly negative radicand from rounding when cz is near 1.
    double sz = Math.sqrt (Math.abs (1 - cz*cz));
    double cx = c[0] * sz;
    double cy = Math.sqrt (Math.abs (1 - cx*cx - cz*cz));
    // When angle 0 is a right angle c[0] is zero, so the general formula would divide by zero; the
    // other branch is used then.
    double ey = Math.abs (c[0]) < 1.0e-10 ?
      c[1]*c[4] / c[3] :
      (cz*c[5] - c[2]*c[1]) / (c[0]*c[3]);

    // Vertex 0 sits at the pole, vertex 1 in the xz plane, and vertex 2 has a positive y.
    vertices = new double[][] {
      {0, 0, 1},
      {sz*c[5]/c[3], 0, ey},
      {cx,           cy, cz}
    };

    vertexOwner = new SphericalTriangle[3];
    vertexNumber = new int[3];

    for (int i = 0; i < 3; i++) {
      vertexOwner[i] = this;
      vertexNumber[i] = i;
    }

    computeEdgeNormals();

    isometry = new double[3][3];
    for (int i = 0; i < 3; i++)
      isometry[i][i] = 1;

    parity = 1;
  }

  // Builds the reflection of t across its given edge, and links the two
  public SphericalTriangle (SphericalTriangle t, int edge) {
    // Reflection reverses orientation, so the angle order is reversed to keep the vertex order
    // counter-clockwise.
    vA = new int[3][];
    for (int i = 0; i < 3; i++)
      vA[i] = t.vA[2 - i];

    links = new SphericalTriangle[3];
    linkEdges = new int[3];

    // Vertex i of t maps to vertex 2 - i here, so edge k of t, opposite vertex k, becomes edge 2 -
    // k.
    int inbr = 2 - edge;

    links[inbr] = t;
    linkEdges[inbr] = edge;
    t.links[edge] = this;
    t.linkEdges[edge] = inbr;

    // The two vertices on the shared edge are reused, with the vertex order
    // reversed.

    int inext = (edge + 1) % 3,
             iprev = (edge + 2) % 3;

    vertices = new double[3][];
    vertices[2 - inext] = t.vertices[inext];
    vertices[2 - iprev] = t.vertices[iprev];

    // The new vertex is owned by this triangle; the shared ones keep the
    // owners they had in t.

    vertexOwner = new SphericalTriangle[3];
    vertexNumber = new int[3];

    vertexOwner[inbr] = this;
    vertexNumber[inbr] = inbr;

    vertexOwner[2 - inext] = t.vertexOwner[inext];
    vertexNumber[2 - inext] = t.vertexNumber[inext];
    vertexOwner[2 - iprev] = t.vertexOwner[iprev];
    vertexNumber[2 - iprev] = t.vertexNumber[iprev];

    // The new vertex is made by reflecting the old opposite vertex across
    // the edge plane.

    double[] n = t.edgeNormals[edge];
    double[][] r = new double[3][3];
    double[] v = vertices[inbr] = new double[3];
    double[] v2 = t.vertices[edge];

    // Householder matrix I - 2nn^T reflects across the plane with unit normal n; it is its own
    // inverse.
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        r[i][j] = (i == j ? 1 : 0) - 2 * n[i] * n[j];

    for (int i = 0; i < 3; i++) {
      double sum = 0;
      for (int j = 0; j < 3; j++)
	sum += v2[j] * r[i][j];
      v[i] = sum;
    }

    computeEdgeNormals();

    isometry = new double[3][3];
    // The new isometry is t's isometry followed by this reflection, so it maps the first tile onto
    // this one.
    double[][] im2 = t.isometry;
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++) {
	double sum = 0;
	for (int k = 0; k < 3; k++)
	  sum += im2[i][k] * r[k][j];
      
	isometry[i][j] = sum;
      }

    parity = -t.parity;
  }

  // Builds a tiling of up to n triangles by repeatedly reflecting across
  // unlinked edges, starting from this triangle
  public SphericalTriangle[] tiling (int n) {
    SphericalTriangle[] tiles = new SphericalTriangle[n];

    tiles[0] = this;
    tilingFlags = 0;
    nsteps = 0;
    steps = null;

    // Tiles before startt have all three edges linked, so the search for an open edge never
    // restarts from tile 0.
    int startt = 0;

    for (int i = 1; i < n; i++) {
      // Find the first tile with an unlinked edge
      int src = startt, edge = 0;
      boundary:
	for (; src < i; src++)
	  for (edge = 0; edge < 3; edge++)
	    if (tiles[src].links[edge] == null)
	      break boundary;

      // No tile has an open edge, so the tiling closed before reaching n; the trailing entries
      // stay null.
      if (src == i)
        return tiles;

      startt = src;
      SphericalTriangle parent = tiles[src];
      tiles[i] = new SphericalTriangle (parent, edge);
      // Edge index is 0 to 2, so only the low three bits are used.
      parent.tilingFlags |= (1 << edge);	// 3-bit mask
      tiles[i].nsteps = parent.nsteps + 1;
      tiles[i].steps = new int[tiles[i].nsteps];
      for (int m = 0; m < parent.nsteps; m++)
	tiles[i].steps[m] = parent.steps[m];
      tiles[i].steps[parent.nsteps] = edge;

      // Set vertex owner properly
      int iv = 2 - edge;
      double[] v = tiles[i].vertices[iv];
      owner:
      for (int j = 0; j < i; j++) {
	SphericalTriangle t = tiles[j];
	for (int k = 0; k < 3; k++) {
	  if (t.vertexOwner[k] != t)
	    continue;		// Only vertices owned by this triangle

	  // The reflected vertex is a fresh array; when it matches a vertex already in the tiling, the
	  // existing array is used instead, so later identity checks and rotate work on one shared
	  // copy.
	  if (equals (v, t.vertices[k])) {
	    // Install our known vertex from this foreign triangle
	    v = tiles[i].vertices[iv] = t.vertices[k];
	    tiles[i].vertexOwner[iv] = t;
	    tiles[i].vertexNumber[iv] = k;
	    break owner;
	  }
	}
      }

      // Neighbours across an edge are always mirror images, so only tiles of opposite parity can
      // link.
      int desiredParity = -tiles[i].parity;

      // Now have a known vertex to compare the others by
      for (int j = 1; j <= 2; j++) {
	int inext = (iv + j) % 3;
        double[] vn = tiles[i].vertices[inext];

	// Edge (iv + 3 - j) % 3 of the new tile is opposite neither iv nor inext, so it joins them; on
	// a neighbour it has index 2 minus that.
	int edgePlaneNumber = 2 - (iv + 3 - j) % 3;

	for (int k = startt; k < i; k++) {
	  SphericalTriangle t = tiles[k];

	  if (t.parity != desiredParity)
	    continue;
	  if (t.links[edgePlaneNumber] != null)
	    continue;
	  // Shared vertices are matched by identity
	  if (t.vertices[2 - iv] == v &&
	      t.vertices[2 - inext] == vn) {
	    // Right match, so link them together
	    tiles[i].links[(iv + 3 - j) % 3] = t;
	    tiles[i].linkEdges[(iv + 3 - j) % 3] = edgePlaneNumber;
	    t.links[edgePlaneNumber] = tiles[i];
	    t.linkEdges[edgePlaneNumber] = (iv + 3 - j) % 3;
	    break;
	  }
	}
      }
    }

    return tiles;
  }

  // Construct the unit edge plane normal for each edge
  private void computeEdgeNormals() {
    edgeNormals = new double[3][];
    for (int i = 0; i < 3; i++) {
      int i1 = (i + 1) % 3,
	i2 = (i + 2) % 3;

      edgeNormals[i] = Utils.cross (vertices[i1], vertices[i2]);
      Utils.normalise (edgeNormals[i]);
    }
  }

  /**
   * For unit vectors a dot product of 1 means the same point; the test is |u.v - 1| < 1e-10.
   */
  private static boolean equals (double[] u, double[] v) {
    double dot = -1.000000;

    for (int i = 0; i < 3; i++)
      dot += u[i]*v[i];

    return Math.abs (dot) < 1.0e-10;
  }

  // Applies the rotation to the owned vertices and the edge normals, and
  // composes it into the isometry
  public void rotate (double[][] rm) {
    // Shared vertices are transformed only by their owner, so each array is rotated exactly once
    // when every tile is rotated.
    for (int i = 0; i < 3; i++) {
      if (vertexOwner[i] == this)
	Utils.transform (rm, vertices[i]);
      Utils.transform (rm, edgeNormals[i]);
    }

    double[][] newIsom = new double[3][3];
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
	for (int k = 0; k < 3; k++)
	  newIsom[i][j] += isometry[i][k] * rm[j][k];

    isometry = newIsom;
  }

  /**
   * Each vertex is weighted by the sine of the opposite side; the total is the length of the
   * weighted sum, so the result is a unit vector.
   */
  public double[] inCentre() {
    computeSideTrig();

    double total = 0;
    double[] weight = new double[3];

    for (int i = 0; i < 3; i++)
      total += sideSin[i] * sideSin[i] + 2*sideCos[i]*sideSin[(i + 1) % 3]*sideSin[(i + 2) % 3];
    total = Math.sqrt (total);

    for (int i = 0; i < 3; i++)
      weight[i] = sideSin[i] / total;

    double[] centre = new double[3];
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
	centre[j] += weight[i] * vertices[i][j];

    return centre;
  }

  /**
   * Index i holds the side opposite vertex i, between vertices i+1 and i+2; recomputed on each use
   * because rotate moves vertices.
   */
  private double[] sideCos, sideSin;

  /**
   * Returns the point whose dot products with the three vertices are alpha, by solving with the
   * inverse Gram matrix.
   */
  public double[] pointFromAngles (double[] alpha) {
    computeSideTrig();

    /***** Invert Gram matrix *****/

    double det = 1 - sideCos[0]*sideCos[0] - sideCos[1]*sideCos[1] - sideCos[2]*sideCos[2] +
      2 * sideCos[0] * sideCos[1] * sideCos[2];

    double[][] irp = new double[3][3];

    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
	irp[i][j] = (i == j ? (sideSin[i] * sideSin[i])
		     : (sideCos[i] * sideCos[j] - sideCos[3 - i - j]))
	  / det;

    /***** Derive dual vector *****/

    double[] wi = new double[3];
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
	wi[i] += irp[i][j] * alpha[j];

    /*****  Back up to the tile *****/

    double p[] = new double[3];
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
	p[j] += wi[i] * vertices[i][j];

    return p;
  }

  private void computeSideTrig() {
    sideCos = new double[3];
    sideSin = new double[3];
    for (int i = 0; i < 3; i++) {
      // The gram matrix is made from the cosines of the sides of the tile
      double total = 0;
      double[] v1 = vertices[(i + 1) % 3],
          v2 = vertices[(i + 2) % 3];

      for (int j = 0; j < 3; j++)
	total += v1[j] * v2[j];

      sideCos[i] = total;
      // Side lengths are at most pi, so the sine is never negative.
      sideSin[i] = Math.sqrt (1 - total*total);
    }
  }
}
