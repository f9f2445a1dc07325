package egan.geometry;

/**
 * One end of a GraphEdge at a GraphNode. The links of a node form a ring through next and prev.
 */
public class GraphNodeLink
{
public GraphNode node;
public GraphNodeLink next, prev;
public GraphNodeLink edgeLink;  // the link at the other end of the edge
public GraphEdge edge;
public int ringNumber;
public int startEdge;  // 1 at the edge's first end, -1 at its second
public double ex,ey;  // unit vector along the edge; used to keep the links of a planar node in angular order

public GraphNodeLink(GraphNode nd)
{
node = nd;
node.valence++;
// A new link is spliced in just before firstLink, so it starts as the last link in the ring;
// connectToEdge may move it later.
GraphNodeLink lk = node.firstLink;
if (lk == null)
   {next = this;
    prev = this;
    node.firstLink = this;
   }
else
   {// insert before the first link
    next = lk;
    prev = lk.prev;
    next.prev = this;
    prev.next = this;
   }
}

public void connectToEdge(GraphEdge edg, boolean isLink1)
{double cross,side,neCross;
 int v;

edge = edg;
if (isLink1)
   {startEdge = 1;
    edgeLink = edg.link2;
   }
else
   {startEdge = -1;
    edgeLink = edg.link1;
   }
edgeLink.edgeLink = this;
        
if (node.planar)
   {double len,vx,vy,neVx,neVy;
    GraphNodeLink adjNext,adjBef;

    // get new unit vector for this link
    vx = edg.vector[0];  vy = edg.vector[1];
    // Multiplying by startEdge makes ex,ey point away from this node at either end: a second end
    // gets the edge vector reversed.
    len = startEdge*Math.sqrt(vx*vx+vy*vy);
    ex = vx/len;  ey = vy/len;
    v = node.valence;
    // With only one link there is nothing to order against, so the ring position from the
    // constructor stands.
    if (v>1)
       {// maintain angular order around node; adjust position if necessary
        adjNext = next;
        adjBef = prev;
        neVx = adjNext.ex;  neVy = adjNext.ey;
        neCross = ex*neVy-ey*neVx;  // cross from new to next
        int i;
        // Walks backwards round the ring, testing whether the new direction falls in the angular
        // gap between adjBef and adjNext; at most v-1 gaps are tried, and the last one is taken if
        // no earlier test passes.
        for (i=0;i<v-1;i++)
            {vx = adjBef.ex;  vy = adjBef.ey;
             cross = vx*ey-vy*ex;  // cross from previous to new => turn direction
             side = vx*neVy-vy*neVx;  // cross from previous to next
             if ((i==v-2) || ((side>0) && (cross>=0) && (neCross>0)) ||
                             ((side<0) && ((cross>=0) || (neCross>0))) ||
                             ((side==0) && (vx*neVx+vy*neVy<0) && (cross>=0)))
                {// new link lies between adjacent links, so stop here
                 // Near-collinear links get exactly the neighbour's direction (or its reverse), so
                 // later cross products against them come out as exactly zero rather than noise.
                 if (Math.abs(cross)<1E-10)
                    {// collinear with the previous link, so take its direction
                     if (vx*ex + vy*ey<0.0) {ex = -vx; ey = -vy;}
                     else {ex = vx; ey = vy;}
                    }
                 else if (Math.abs(neCross)<1E-10)
                    {// similarly with the next link
                     if (neVx*ex + neVy*ey<0.0) {ex = -neVx; ey = -neVy;}
                     else {ex = neVx; ey = neVy;}
                    }
                 break;
                }
             adjNext = adjBef;
             adjBef = adjNext.prev;
             neVx = vx;  neVy = vy;
             // The previous link becomes the next one for the following gap, and swapping the
             // cross product's operands flips its sign.
             neCross = -cross;
            }
        // At i==0 the link already sits between its constructor neighbours, so the ring is left as
        // is.
        if (i!=0)
           {// remove self from ring and reinsert between adjNext and adjBef
            this.prev.next = this.next;
            this.next.prev = this.prev;
            adjNext.prev = this;
            this.next = adjNext;
            adjBef.next = this;
            this.prev = adjBef;
           }
       }
   }
}

public void destroy()
{
node.valence--;
// firstLink is moved on first so the node never points at a removed link; a sole link leaves the
// node with none.
if (node.firstLink==this)
   {if (next==this) node.firstLink = null;
    else node.firstLink = next;
   }
if (next!=this)
   {prev.next = next;
    next.prev = prev;
   }
node = null;
next = null;
prev = null;
edgeLink = null;
edge = null;
}
}
