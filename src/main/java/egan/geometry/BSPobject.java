/*
 * Declares the split BSP calls to sort an object into positive, plane and negative pieces.
 */
package egan.geometry;

import java.util.Vector;

public interface BSPobject
{	public int BSPsplit(double splitVector[],int ID,Vector<BSPobject> otherPieces,double tolerance,PointManager pm,
													Vector<BSPobject> positive,Vector<BSPobject> plane,Vector<BSPobject> negative);
}
