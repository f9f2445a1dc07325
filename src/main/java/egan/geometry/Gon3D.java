/*
 * Represents a 3D polygon on top of GonND. plane derives a unit normal and offset from the first
 * vertex triple whose cross product is not degenerate. markEdges uses that plane: for each Gon3D
 * in splitWith it takes the segments splitSegs returns against this plane. It then cuts every edge
 * carrying edgeID at the segment ends, inserting vertices and tagging the covered parts with
 * edgeID | EDGE_IN_CONTENT.
 */
package egan.geometry;

import egan.util.Utils;

import java.util.Vector;

public class Gon3D extends GonND
{	public Gon3D(double vertices[][],int nvert)
	{	super(3,vertices,nvert);
	}

	public Gon3D(double vertices[][],int firstvert,int nvert)
	{	super(3,vertices,firstvert,nvert);
	}

	public Gon3D(double vertices[][],int nvert,boolean known)
	{	super(3,vertices,nvert,known);
	}

	public Gon3D(double vertices[][],int firstvert,int nvert,boolean known)
	{	super(3,vertices,firstvert,nvert,known);
	}

	@Override
	public GonND newGon(double vertices[][],int firstvert,int nvert)
	{	return new Gon3D(vertices,firstvert,nvert);
	}

	/**
	 * Returns {nx,ny,nz,d} with n·v = d for vertices on the plane, using (p1-p0)×(p2-p1). The
	 * 1e-08 test is on the squared length, and if no triple passes, the last one is used. For
	 * (0,0,0),(1,0,0),(1,1,0) the cross product is (0,0,1), giving {0,0,1,0}.
	 */
	public double[] plane()
	{	double area = 0;
		double offset = 0;
		double p[] = new double[4];
		// use the first vertex triple whose cross product is not degenerate
		for(int j=0;j<nvert;j++)
		{	double p0[] = vertices[j];
			double p1[] = vertices[(j+1)%nvert];
			double p2[] = vertices[(j+2)%nvert];
			offset = 0;
			area = 0;
			for(int i=0;i<3;i++)
			{	p[i] = (	(p1[(i+1)%3] - p0[(i+1)%3])*
									(p2[(i+2)%3] - p1[(i+2)%3])	-
									(p1[(i+2)%3] - p0[(i+2)%3])*
									(p2[(i+1)%3] - p1[(i+1)%3])	);
				area += p[i]*p[i];
				offset += p[i]*p0[i];
			}
			if(area > 1e-08)
				break;
		}
		area = Math.sqrt(area);
		for(int i=0;i<3;i++)
			p[i] /= area;
		p[3] = offset / area;
		return p;
	}

	@Override
	public void markEdges(double plane[],Vector<BSPobject> splitWith,int edgeID,double tolerance,PointManager pm)
	{	if((splitWith == null) || (splitWith.size() == 0))
			return;

		double thisPlane[] = plane();
		double edgeVs[] = new double[2];
		int oredEdgeID = edgeID | EDGE_IN_CONTENT;
		int numO = splitWith.size();
		for(int k=0;k<numO;k++)
		{	Object o = splitWith.elementAt(k);
			if(o instanceof Gon3D) {
				Gon3D g3D = (Gon3D)o;
				double oSegs[][][] = g3D.splitSegs(thisPlane,tolerance,pm,false,null);
				int numOSegs = oSegs.length;
				for(int l=0;l<numOSegs;l++)
				{	double seg[][] = oSegs[l];
					double start[] = seg[0];
					double end[] = seg[1];
					double splitPair[][] = new double[][] {start,end};
					double rayDirection[] = new double[3];
					for(int i=0;i<3;i++)
						rayDirection[i] = end[i] - start[i];
					double rayL = Utils.normalise(rayDirection);
					double rayC = Utils.dot(rayDirection,start);
					for(int i=0;i<nvert;i++)
						if(edgeIDs[i] == edgeID)
						{	double eVs[] = edgeVs;
							int lowish = 0;
							int low = 0;
							int middle = 0;
							int highish = 0;
							int high = 0;
							for(int j=0;j<2;j++)
							{	double v = (Utils.dot(rayDirection,vertices[(i+j)%nvert]) - rayC) / rayL;
								if(Math.abs(v) < tolerance)
								{	v = 0;
									lowish++;
								}
								else if(Math.abs(1-v) < tolerance)
								{	v = 1;
									highish++;
								}
								else if(v < 0)
									low++;
								else if(v > 1)
									high++;
								else
									middle++;
								eVs[j] = v;
							}
							// With no end before or after the span, the whole edge is tagged. If
							// both ends lie at or before start, or both at or after end, the edge
							// is left alone.
							if(low + high == 0)
								edgeIDs[i] = oredEdgeID;
							else if(!((lowish + low == 2) || (highish + high == 2)))
							{	int newEdges = low + high;
								int newLength = nvert + newEdges;
								int newEdgeIDs[] = new int[newLength];
								double newVs[][] = new double[newLength][];
								int nvertIndex = 0;
								for(int j=0;j<nvert;j++)
								{	newVs[nvertIndex] = vertices[j];
									newEdgeIDs[nvertIndex++] = edgeIDs[j];
									if(j == i)
									{	int splitV = 0;
										boolean inside = (eVs[0] >= 0) && (eVs[0] <= 1);
										if(inside)
										{	newEdgeIDs[nvertIndex-1] = oredEdgeID;
											splitV++;
										}
										for(int m=0;m<newEdges;m++)
										{	inside = !inside;
											newVs[nvertIndex] = splitPair[(eVs[1] > eVs[0])?splitV:1-splitV];
											splitV++;
											newEdgeIDs[nvertIndex++] = inside?oredEdgeID:edgeID;
										}
									}
								}
								// Skipping the inserted vertices stops them being re-tested. nvert
								// grows with them, so the loop still covers the whole enlarged
								// polygon.
								i += newEdges;
								nvert += newEdges;
								edgeIDs = newEdgeIDs;
								vertices = newVs;
							}
						}
				}
			}
		}
	}
}
