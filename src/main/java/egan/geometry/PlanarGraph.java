package egan.geometry;

import java.util.Vector;

/**
 * A subclass of Graph in which nodes and edges are restricted to 2-dimensional space.
 * The extra member of each edge is a boolean[2][siz+1]: for each side of the edge,
 * elements [0..siz-1] are ownership flags and element [siz] marks the side as already
 * traced into a polygon.
 * This class is designed primarily for making polygons.
 */
public class PlanarGraph extends Graph
{
public PlanarGraph(int ni,int nI,int ei,int eI,int dim,double tol)
{super(ni,nI,ei,eI,dim,tol);
 planar =true;
}

public void edgeIntersections(int[] hitCounts,int[][] hitWho,double[][] hitWhere)
{edgeIntersections(hitCounts,hitWho,hitWhere,null);}

/**
 * Positions are fractions along an edge, 0 at link1's node and 1 at link2's. hitWhere, hitWho and
 * hitNodes must each hold as many slots per edge as hits can occur. Edges whose group bitmasks
 * share any bit are never tested against each other.
 */
private void edgeIntersections(int[] hitCounts,int[][] hitWho,double[][] hitWhere,GraphNode[][] hitNodes)
{// get intersections and overlaps for each pair of edges in different groups
 double eVx,eVy,eLen,sVx,sVy,vx,vy,d1,d2,u1,u2;
 double neX1,neY1,neX2,neY2,ndX1,ndY1,ndX2,ndY2;
 double w1,w2,u,pX;
 double len1d,len1u,len2d,len2u,len3d,len3u,len4d,len4u;
 int h1,h2;
 GraphEdge edge1,edge2;
 GraphNode nd1f,nd1u,nd2f,nd2u;
 double tol2,tOm,tOp;

 tOm = -tol;
 tOp = 1+tol;
 tol2 = tol+tol;
 double[] nds1,nds2;
 long group1;
 boolean usePoints= (hitNodes!=null);
 for (int e1=0;e1<nEdges-1;e1++)
     {edge1 = edges[e1];
      nd1f = edge1.link1.node;  nd1u = edge1.link2.node;
      nds1 = nd1f.coords;  nds2 = nd1u.coords;
      neX1 = nds1[0];  neY1 = nds1[1];  neX2 = nds2[0];  neY2 = nds2[1];
      if (neX1<neX2) {len1d = neX1; len1u = neX2;} else {len1d = neX2; len1u = neX1;}
      if (neY1<neY2) {len2d = neY1; len2u = neY2;} else {len2d = neY2; len2u = neY1;}
      eVx = edge1.vector[0];
      eVy = edge1.vector[1];
      eLen = eVx*eVx + eVy*eVy;
      // Dividing by the squared length rather than the length makes d a fraction of edge1 and u a
      // perpendicular offset in the same units, so tol is relative to edge1's length.
      sVx = eVx/eLen;  sVy = eVy/eLen;  // scaled so that projections give the position along edge1
      double[] hWe1 = hitWhere[e1];
      GraphNode[] hNe1=null;
      if (usePoints) hNe1 = hitNodes[e1];
      group1 = edge1.group;
      for (int e2=e1+1;e2<nEdges;e2++)
          {edge2 = edges[e2];
           if ((group1 & edge2.group)==0)
              {nd2f = edge2.link1.node;  nd2u = edge2.link2.node;
               nds1 = nd2f.coords;  nds2 = nd2u.coords;
               ndX1 = nds1[0];  ndY1 = nds1[1];  ndX2 = nds2[0];  ndY2 = nds2[1];
               if (ndX1<ndX2) {len3d = ndX1; len3u = ndX2;} else {len3d = ndX2; len3u = ndX1;}
               if (ndY1<ndY2) {len4d = ndY1; len4u = ndY2;} else {len4d = ndY2; len4u = ndY1;}
               // Bounding-box rejection, widened by twice tol so near-touching edges still go
               // through the exact test.
               if (!(len3d>len1u+tol2) && !(len1d>len3u+tol2) && !(len4d>len2u+tol2) && !(len2d>len4u+tol2))
                   {// ranges in x & y overlap, so might be crossing edges, so check further
                    // get distances parallel and perp to edge1 from its first node
                    vx = ndX1 - neX1;
                    vy = ndY1 - neY1;
                    d1 = sVx*vx+sVy*vy;
                    u1 = sVx*vy-sVy*vx;
                    vx = ndX2 - neX1;
                    vy = ndY2 - neY1;
                    d2 = sVx*vx+sVy*vy;
                    u2 = sVx*vy-sVy*vx;
                    double[] hWe2 = hitWhere[e2];
                    GraphNode[] hNe2=null;
                    if (usePoints) hNe2 = hitNodes[e2];
                    h1 = -1;  h2 = -1;
                    if (Math.abs(u1)<=tol && Math.abs(u2)<=tol)
                       {// both are on baseline, so result is overlap, which requires adding end points
                        if (d1>0 && d1<1) {h1 = hitCounts[e1]++;  hWe1[h1] = d1;  hitWho[e1][h1] = e2;
                                           if (usePoints) hNe1[h1] = nd2f;}
                        if (d2>0 && d2<1) {h1 = hitCounts[e1]++;  hWe1[h1] = d2;
                                           if (usePoints) hNe1[h1] = nd2u;}
                        // Positions of edge1's two ends along edge2: w1 for the first node, w2 for
                        // the second. Only strictly interior ones become hits; ends already shared
                        // are skipped.
                        w1 = d1/(d1-d2);
                        w2 = (1-d1)/(d2-d1);
                        if (w1>0 && w1<1) {h2 = hitCounts[e2]++;  hWe2[h2] = w1;  hitWho[e2][h2] = e1;
                                           if (usePoints) hNe2[h2] = nd1f;}
                        if (w2>0 && w2<1) {h2 = hitCounts[e2]++;  hWe2[h2] = w2;
                                           if (usePoints) hNe2[h2] = nd1u;}
                       }
                    else if ((nd1f!=nd2f) && (nd1f!=nd2u) && (nd1u!=nd2f) && (nd1u!=nd2u))
                       {// edges share no node, so solve for the crossing
                        // Linear interpolation of the perpendicular offset to zero gives u, the
                        // crossing's fraction along edge2; pX is the matching fraction along
                        // edge1.
                        u = u1/(u1-u2);
                        if (u>=tOm && u<=tOp)
                           {pX = d1 + u*(d2-d1);
                            if (pX>=tOm && pX<=tOp)
                               {h1 = hitCounts[e1]++;
                                h2 = hitCounts[e2]++;
                                hWe1[h1] = pX;
                                hWe2[h2] = u;
                                // Both edges record the same node so they are split at a shared
                                // point; createNodeIfDistinct is expected to reuse a nearby node.
                                if (usePoints) hNe2[h2] = hNe1[h1] = createNodeIfDistinct(new double[] {neX1+pX*eVx,neY1+pX*eVy},null);
                               }
                           }
                       }
                    if (h1>=0) hitWho[e1][h1] = e2;
                    if (h2>=0) hitWho[e2][h2] = e1;
                   }
              }
          }
     }
}

public void planarDecompose(int siz)
// split edges where they cross or overlap other edges, then merge edges that join the same
// pair of nodes, combining their ownership flags
{double pX;
 int h,h1;
 GraphNode nd1f,nd1;
 GraphNodeLink ndL,link;
 GraphEdge edge,edge1;
 GraphNode node0;
 int valence;
 int width = siz+1;
 // These tables take nEdges squared space, enough for every other edge to hit each edge.
 GraphNode[][] hitNodes = new GraphNode[nEdges][nEdges];
 double[][] hitWhere = new double[nEdges][nEdges];
 int[] hitCounts = new int[nEdges];
 int[][] hitWho = new int[nEdges][nEdges];
 int topOfEdges;

 edgeIntersections(hitCounts,hitWho,hitWhere,hitNodes);
 topOfEdges = nEdges;  // edges appended by splitting are not revisited
 for (int e1=0;e1<topOfEdges;e1++)
     {if ((h=hitCounts[e1])>0)
         {edge = edges[e1];
          double[] hWe1 = hitWhere[e1];
          GraphNode[] hNe1 = hitNodes[e1];
          // Splitting highest position first keeps the edge at lower positions on the same link1
          // end, so the remaining hit nodes still lie on it. Each used position is set to -1 so it
          // is not picked again.
          for (int i=0;i<h;i++)  // successively find and split at the highest remaining position
              {pX=-1.0;
               h1=-1;
               for (int h0=0;h0<h;h0++)
                   if (hWe1[h0]>pX) {pX = hWe1[h0];  h1 = h0;}
               hWe1[h1] = -1;
               nd1f = hNe1[h1];
               if (nd1f!=edge.link1.node && nd1f!=edge.link2.node)
                  {// prevent splitting at an end
                   boolean[][] ext = (boolean[][])edge.extra;
                   boolean[][] conn = new boolean[2][width];
                   // Each split piece gets its own copy of the side flags, so later merging into
                   // one piece does not alter the others.
                   for (int j=0;j<2;j++) System.arraycopy(ext[j],0,conn[j],0,width);
                   splitEdge(edge,nd1f,conn);
                  }
              }
         }
     }
 // merge edges that join the same two nodes
 int e3 = 0;
 for (int e1=0;e1<nEdges;e1++)
     {edge = edges[e1];
      if (edge.link1!=null)
         {link = edge.link1;
          ndL = link.next;
          node0 = link.node;
          nd1 = edge.link2.node;
          boolean[][] set1 = (boolean[][])edge.extra;
          valence = node0.valence;
          // ndL is advanced before edge1 is destroyed, since destroy unlinks that link from the
          // ring.
          for (int i=1;i<valence;i++)
              {link = ndL;
               ndL = ndL.next;
               if (link.edgeLink.node==nd1)
                  {// link's edge joins the same nodes; fold its flags into edge, matching sides
                   int base=0,step;
                   // An edge running the opposite way has its sides swapped, so side j of edge
                   // takes side 1-j of edge1.
                   if (link.startEdge==1) step = 1;
                   else {base = 1;  step = -1;}
                   edge1 = link.edge;
                   boolean[][] set2 = (boolean[][])edge1.extra;
                   for (int j=0;j<2;j++)
                       {int k = base+step*j;
                        for (int c=0;c<width;c++) set1[j][c] |= set2[k][c];
                       }
                   edge1.destroy();
                   e3++;
                  }
              }
         }
     }
 if (e3>0)
    {// remove destroyed edges
     e3 = 0;
     for (int i=0;i<nEdges;i++)
         {edge=edges[i];
          // Survivors are packed down in order and renumbered so edge.ID matches the array index.
          if (edge.link1!=null) {edge.ID = e3;  edges[e3]=edge; e3++;}
         }
     nEdges = e3;
    }
}

public int GraphToGon2Ds(Vector<BSPobject> gons,int siz,boolean connect)
// trace the faces of the graph into Gon2Ds, skipping those of negative area; returns the number added
{int G;
 int g=0;
 G=nNodes;
 double[][] nds = new double[G][];
 double[] firstNd;
 boolean[][] fla,extra;
 int i,start,di,node1;
 GraphEdge edge;
 GraphNodeLink thisLk;
 GraphEdge[] tEdges=null;
 byte[] tSides=null;
 if (connect)
    {tEdges = new GraphEdge[G]; tSides = new byte[G];
     for (i=0;i<nEdges;i++)
         if (edges[i]!=null) {edges[i].piece2 = -1; edges[i].piece1 = -1;}
    }
 start=0;
 for (;;)
    {// find the next edge side not yet traced
     di = 0;
     FIND:
     for (i=start;i<nEdges;i++)
         {if (edges[i]==null) continue;
          extra = (boolean[][])edges[i].extra;
          for (di=0;di<2;di++) if (!extra[di][siz]) break FIND;
         }
     if (i==nEdges)
        {if (connect)
            {for (i=0;i<nEdges;i++) if (edges[i]!=null)
                 {edge = edges[i];
                  if (edge.piece1>=0) 
                     ((Gon2D)(gons.elementAt(edge.piece1))).otherPiece[edge.eNum1]= 
                             edge.piece2;
                  if (edge.piece2>=0) 
                     ((Gon2D)(gons.elementAt(edge.piece2))).otherPiece[edge.eNum2]= 
                             edge.piece1;
                 }
            }
         return g;
        }
     // start shape with this edge
     edge = edges[i];
     thisLk = (di==0) ? edge.link1 : edge.link2;
     // start moves past an edge only once its second side is taken; a first side leaves it for
     // rescanning.
     if (di==1) start = i+1;  // both sides of this edge are now done
     node1 = 0;
     fla = new boolean[2][siz];
     firstNd = null;
     // walk around from this edge until returning to the first node
     for (;;)
         {double[] coords = thisLk.node.coords;
          if (node1==0) firstNd = coords;
          else if (coords==firstNd)
             {// back at the start, so the gon is complete
              double[][] pts = new double[node1][];
              System.arraycopy(nds,0,pts,0,node1);
              Gon2D p = new Gon2D(pts,node1);
              // Faces with negative area, such as the outer boundary traced the opposite way, are
              // dropped but their sides remain marked as traced.
              if (p.area()<0.0) break;
              p.parGons = fla;
              if (connect)
                 {p.edgeOwners = new boolean[node1][][];
                  p.otherPiece = new int[node1];
                  for (int k=0;k<node1;k++)
                      {GraphEdge tEdge = tEdges[k];
                       p.edgeOwners[k] = (boolean[][]) tEdge.extra;
                       p.otherPiece[k] = -1;
                       if (tSides[k]==0) {tEdge.piece1 = g;  tEdge.eNum1 = k;}
                       else {tEdge.piece2 = g;  tEdge.eNum2 = k;}
                      }
                 }
              gons.addElement(p);
              g++;
              break;
             }
          if (connect) {tEdges[node1] = edge;  tSides[node1] = (byte)di;}
          nds[node1++] = coords;
          extra = (boolean[][])edge.extra;
          extra[di][siz] = true;
          for (int cell = 0; cell<siz;cell++)
              {for (int d=0;d<2;d++)  // 2 directions
                  fla[d][cell] |= extra[(di==0 ? d : 1-d)][cell];}
          // move on to the next edge around this face
          thisLk = thisLk.edgeLink.prev;
          // Maps startEdge 1 to side 0 and -1 to side 1.
          di = (1-thisLk.startEdge)/2;
          edge = thisLk.edge;
         }
    }
}
}
