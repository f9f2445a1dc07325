/*
 * Represents a 2D polygon on top of GonND and caches its bounding box, edge vectors and
 * orientation in validate. contains calls validate first, and scale clears valid so the cache is
 * rebuilt. area, contains and interiorPoint use the cache to measure and probe the shape. disjoint
 * validates several polygons and builds a PlanarGraph from their edges, recording which polygon
 * lies on which side of each edge. It decomposes that graph into pieces and can mark, for each
 * piece, the input polygons that enclose it.
 */
package egan.geometry;

import java.util.Vector;

public class Gon2D extends GonND
{	public boolean valid;
	public double edges[][];

	/**
	 * Bounding box filled by validate.
	 */
	public double minX,maxX,minY,maxY;
	public boolean clockwise,parGons[][],inGons[];
	public long group;
	public boolean edgeOwners[][][];	// indices are (edge,side,object)
	public int otherPiece[];

	public Gon2D(double vertices[][],int nvert)
	{	super(2,vertices,nvert);
	}

	public Gon2D(double vertices[][],int firstvert,int nvert)
	{	super(2,vertices,firstvert,nvert);
	}

	public Gon2D(double vertices[][],int nvert,boolean known)
	{	super(2,vertices,nvert,known);
	}

	public Gon2D(double vertices[][],int firstvert,int nvert,boolean known)
	{	super(2,vertices,firstvert,nvert,known);
	}

	/**
	 * Builds a regular polygon on the unit circle with vertex i at angle 2πi/sides; for example,
	 * sides=4 gives roughly (1,0), (0,1), (-1,0), (0,-1).
	 */
	public Gon2D(int sides)
	{	super(2,null,sides);
		vertices = new double[sides][2];
		double vangle = Math.PI*2/sides;
		for(int i=0;i<sides;i++)
		{	double angle = vangle*i;
			double vertex[] = vertices[i];
			vertex[0] = Math.cos(angle);
			vertex[1] = Math.sin(angle);
		}
	}

	@Override
	public GonND newGon(double vertices[][],int firstvert,int nvert)
	{	return new Gon2D(vertices,firstvert,nvert);
	}

	public void validate()
	{	if(valid)
			return;
		minX = minY = Double.POSITIVE_INFINITY;
		maxX = maxY = Double.NEGATIVE_INFINITY;

		for(int i=0;i<nvert;i++)
		{	double vertex[] = vertices[i];
			double x = vertex[0];
			double y = vertex[1];
			if(x < minX) minX = x;
			if(x > maxX) maxX = x;
			if(y < minY) minY = y;
			if(y > maxY) maxY = y;
		}
		edges = edgeVectors();
		// area() already applies the clockwise sign, so toggling clockwise when the result is
		// negative makes later area() calls positive.
		if(area() < 0)
		{	clockwise = !clockwise;
		}
		valid = true;
	}

	public void translate(double tvec[])
	{	super.translate(tvec);
		// Bounds are shifted only when already cached; otherwise the next validate computes them.
		if(valid)
		{	minX += tvec[0];
			maxX += tvec[0];
			minY += tvec[1];
			maxY += tvec[1];
		}
	}

	public void scale(double scalar)
	{	super.scale(scalar);
		valid = false;
	}

	/**
	 * Shoelace sum; the loop runs to nvert inclusive so the last term wraps back to vertex 0, and
	 * the first term is zero because lx and ly start at 0. For a unit square
	 * (0,0),(1,0),(1,1),(0,1) the terms sum to 2, giving 1.
	 */
	public double area()
	{	double area = 0;
		double lx = 0,ly = 0;
		for(int i=0;i<=nvert;i++)
		{	double vertex[] = vertices[i%nvert];
			double x = vertex[0];
			double y = vertex[1];
			area += lx*y - ly*x;
			lx = x;
			ly = y;
		}
		return (clockwise?-0.5:0.5)*area;
	}

	public boolean contains(double point[])
	{	validate();
		double x = point[0];
		double y = point[1];
		if((x < minX) || (x > maxX) || (y < minY) || (y > maxY))
			return false;
		if(convex())
		{	double d = clockwise?-1:1;
			for(int i=0;i<nvert;i++)
			{	double vertex[] = vertices[i];
				double edge[] = edges[i];
				// A positive oriented cross product puts the point outside edge i; a zero value
				// counts as inside. d flips the test for clockwise polygons.
				if(d*(edge[1]*(x-vertex[0]) - edge[0]*(y-vertex[1])) > 0)
					return false;
			}
			return true;
		}
		// cast a random ray and count edge crossings, retrying while the ray hits a degenerate case
		int intersections;
		boolean degenerate;
		do
		{	double rx = Math.random();
			double ry = Math.random();
			intersections = 0;
			degenerate = true;
			for(int i=0;i<nvert;i++)
			{	double vertex[] = vertices[i];
				double dx = x-vertex[0];
				double dy = y-vertex[1];
				double edge[] = edges[i];
				double ex = edge[0];
				double ey = edge[1];
				double d = ey*(rx) - ex*(ry);
				if(Math.abs(d) < 1e-08)
				{	degenerate = false;
					break;
				}
				// The sign of this quotient keeps crossings on one half of the line through the
				// point, and s is the fraction along edges[i] from vertex i where they meet.
				if(((dx*ey - dy*ex) / d) > 0)
				{	double s = (rx*dy - ry*dx) / d;
					if((s > 0) && (s <= 1))		// <= to avoid double-scoring maxima intersections
					{	if((s < 1e-08) || ((1-s) < 1e-08))
						{	degenerate = false;
							break;
						}
						intersections++;
					}
				}
			}
		}
		while(!degenerate);
		// An odd crossing count means the point is inside.
		return (intersections % 2) == 1;
	}

	/**
	 * Convex polygons use com(). Otherwise the search probes along the unit normal edgeC at the
	 * midpoint of edge 0→1, starting half the farthest vertex distance out on each side and
	 * halving ten times. For example, maxD=8 probes ±4, ±2 and so on down to ±8/1024. The same
	 * point array is returned each time, and the fallback returns the polygon's own vertex array.
	 */
	public double[] interiorPoint()
	{	if(convex())
			return com();
		double maxD = 0;
		double averageP0[] = vertices[0];
		double averageP1[] = vertices[1];
		double averageP[] = {	(averageP0[0]+averageP1[0])/2.0 ,
														(averageP0[1]+averageP1[1])/2.0 };
		double edgeC[] = { -(averageP1[1]-averageP0[1]) , averageP1[0]-averageP0[0] };
		double length = Math.sqrt(edgeC[0]*edgeC[0] + edgeC[1]*edgeC[1]);
		edgeC[0] /= length;
		edgeC[1] /= length;
		for(int i=2;i<nvert;i++)
		{	double vertex[] = vertices[i];
			double d = Math.abs(	edgeC[0]*(vertex[0]-averageP[0]) +
														edgeC[1]*(vertex[1]-averageP[1]) );
			maxD = Math.max(d,maxD);
		}
		double point[] = new double[2];
		for(int i=0;i<10;i++)
		{	maxD /= 2.0;
			for(int sign=-1;sign<=1;sign+=2)
			{	point[0] = averageP[0] + sign*maxD*edgeC[0];
				point[1] = averageP[1] + sign*maxD*edgeC[1];
				if(contains(point))
					return point;
			}
		}
		// need to deal with zero area polygons
		return vertices[0];
	}

	public static int disjoint(Gon2D p[],int n,Vector<BSPobject> disjointPieces,boolean addInGons,boolean noPointersIn,double tolerance)
	{	int maxVerticies = 0;
		int maxEdges = 0;
		for(int i=0;i<n;i++)
		{	Gon2D poly = p[i];
			poly.validate();
			int nvert = poly.nvert;
			maxVerticies += nvert;
			maxEdges += nvert;
		}
		PlanarGraph g = new PlanarGraph(maxVerticies,maxEdges,maxVerticies,maxEdges,2,tolerance);
		GraphNode nodes[][] = new GraphNode[n][];

		for(int i=0;i<n;i++)
		{	Gon2D poly = p[i];
			int nvert = poly.nvert;
			double vertices[][] = poly.vertices;
			GraphNode vNodes[] = nodes[i] = new GraphNode[nvert];
			for(int j=0;j<nvert;j++)
				vNodes[j] = g.createNodeIfDistinct(vertices[j],null);
		}
		for(int i=0;i<n;i++)
		{	Gon2D poly = p[i];
			int nvert = poly.nvert;
			double vertices[][] = poly.vertices;
			GraphNode vNodes[] = nodes[i];
			// Side 0 records ownership for counter-clockwise polygons and side 1 for clockwise
			// ones.
			int side = poly.clockwise?1:0;
			for(int j=0;j<nvert;j++)
			{	GraphNode n1 = vNodes[j];
				GraphNode n2 = vNodes[(j+1)%nvert];
				GraphEdge ge = n1.edgeTo(n2);
				if(ge == null)
				{	boolean edgeOwners[][] = new boolean[2][n+1];
					edgeOwners[side][i] = true;
					ge = g.createEdge(n1,n2,edgeOwners);
				}
				else
					((boolean[][])ge.extra)[ge.link1.node == n1?side:1-side][i] = true;
				ge.group = poly.group;
			}
		}
		g.planarDecompose(n);
		int ret = g.GraphToGon2Ds(disjointPieces,n,noPointersIn);
		if(addInGons)
		{	for(int h=0;h<ret;h++)
			{	Gon2D dp = (Gon2D)disjointPieces.elementAt(h);
				boolean cInGons[] = new boolean[n];
				boolean pGs[][] = dp.parGons;
				boolean pGs0[] = pGs[0];
				boolean pGs1[] = pGs[1];
				System.arraycopy(pGs0,0,cInGons,0,n);
				for(int i=0;i<n;i++)
					if(!pGs1[i] && !pGs0[i])
					{	double vertices[][] = dp.vertices;
						double v0[] = vertices[0];
						double v1[] = vertices[1];
						double mid[] = { 0.5*(v0[0]+v1[0]) , 0.5*(v0[1]+v1[1]) };
						cInGons[i] = p[i].contains(mid);
					}
				dp.inGons = cInGons;
			}
		}
		g.destroy();
		return ret;
	}
}
