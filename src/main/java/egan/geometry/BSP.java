/*
 * Stores BSPobject items in a binary partition tree. Each node keeps the items lying on its
 * splitting vector svec in contents, and keeps items on the positive and negative sides in
 * npBSP[0] and npBSP[1]. add pushes items down from a node, splitting them by each splitter it
 * meets. count and toVector walk the whole tree, and toVector goes positive child, then contents,
 * then negative child.
 */
package egan.geometry;

import java.util.Vector;

public class BSP
{	public int dim;
	/**
	 * Null until add gives the node a splitter; while it is null, every item added here stays in
	 * contents.
	 */
	public double svec[];
	public int ID;
	public double tolerance;
	public PointManager pm;
	public Vector<BSPobject> contents;
	/**
	 * Index 0 is the positive-side child and index 1 the negative-side child; either stays null
	 * until a piece lands on that side.
	 */
	public BSP npBSP[];

	public BSP(int dim,double svec[],int ID,double tolerance,PointManager pm,Vector<BSPobject> contents)
	{	this.dim = dim;
		this.svec = svec;
		this.ID = ID;
		this.tolerance = tolerance;
		this.pm = pm;
		this.contents = contents;
		this.npBSP = new BSP[2];
	}

	public BSP(int dim,double svec[],int ID,double tolerance,PointManager pm,BSPobject bspo)
	{	this(dim,svec,ID,tolerance,pm,new Vector<BSPobject>(1));
		contents.addElement(bspo);
	}

	/**
	 * On a node without a splitter, a non-null nsvec becomes the splitter, the existing contents
	 * are re-split by it, and vbo is then appended to contents as is. On a node with a splitter,
	 * each item of vbo is split by svec: its on-plane pieces join contents and its side pieces go
	 * to the children. A child created here takes nsvec as its splitter.
	 */
	public void add(Vector<BSPobject> vbo,double nsvec[],int nID,boolean splitOutside)
	{	int vboSize = vbo.size();
		if(svec == null)
		{	if(nsvec != null)
			{	svec = nsvec;
				ID = nID;
				int contentsSize;
				if((contentsSize = contents.size()) != 0)
				{	Vector<BSPobject> tempVector[] = new Vector[] {	new Vector<BSPobject>(contentsSize) ,
																						new Vector<BSPobject>(contentsSize) ,
																						new Vector<BSPobject>(contentsSize) };
					for(int i=0;i<contentsSize;i++)
						contents.elementAt(i).BSPsplit(nsvec,nID,splitOutside?vbo:null,tolerance,pm,tempVector[0],tempVector[1],tempVector[2]);
					// Only the pieces on the new plane stay in this node; the side pieces start
					// children that have no splitter yet.
					contents = tempVector[1];
					// index 0 holds the positive side, index 2 the negative side
					for(int i=0;i<2;i++)
					{	Vector<BSPobject> tempV = tempVector[i*2];
						if(tempV.size() > 0)
							npBSP[i] = newBSP(dim,null,-1,tolerance,pm,tempV);
					}
				}
			}
			contents.ensureCapacity(contents.size()+vboSize);
			for(int i=0;i<vboSize;i++)
				contents.addElement(vbo.elementAt(i));
		}
		else
		{	Vector<BSPobject> tempVector[] = new Vector[] {	new Vector<BSPobject>(vboSize) ,
																				new Vector<BSPobject>(vboSize) ,
																				new Vector<BSPobject>(vboSize) };
			for(int i=0;i<vboSize;i++)
				vbo.elementAt(i).BSPsplit(svec,ID,splitOutside?contents:null,tolerance,pm,tempVector[0],contents,tempVector[2]);
			for(int i=0;i<2;i++)
			{	Vector<BSPobject> tempV = tempVector[i*2];
				if(tempV.size() > 0)
				{	if(npBSP[i] == null)
						npBSP[i] = new BSP(dim,nsvec,nID,tolerance,pm,tempV);
					else
						npBSP[i].add(tempV,nsvec,nID,splitOutside);
				}
			}
		}
	}

	public void add(BSPobject bspo,double nsvec[],int nID,boolean splitOutside)
	{	Vector<BSPobject> single = new Vector<BSPobject>(1);
		single.addElement(bspo);
		add(single,nsvec,nID,splitOutside);
	}

	public static BSP newBSP(int dim,double svec[],int ID,double tolerance,PointManager pm,Vector<BSPobject> contents)
	{	return new BSP(dim,svec,ID,tolerance,pm,contents);
	}

	public int count()
	{	int sum = 0;
		if(contents != null)
			sum += contents.size();
		for(int i=0;i<2;i++)
			if(npBSP[i] != null)
				sum += npBSP[i].count();
		return sum;
	}

	public Vector<BSPobject> toVector()
	{	Vector<BSPobject> ret = new Vector<BSPobject>(count());
		addToVector(ret);
		return ret;
	}

	private void addToVector(Vector<BSPobject> v)
	{	if(npBSP[0] != null)
			npBSP[0].addToVector(v);
		if(contents != null)
		{	int vSize = contents.size();
			for(int i=0;i<vSize;i++)
				v.addElement(contents.elementAt(i));
		}
		if(npBSP[1] != null)
			npBSP[1].addToVector(v);
	}
}
