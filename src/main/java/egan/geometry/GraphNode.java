package egan.geometry;

public class GraphNode {

    public double coords[];
    public Object extra; // extra info for client
    public GraphNodeLink firstLink; // first link in the ring of links around this node
    public int valence; // number of links in the ring around this node
    public boolean planar;
    public int ID;

    public GraphNode(double coords[], Object extra, boolean planar) {
        this.coords = coords;
        this.extra = extra;
        this.planar = planar;
    }

    public GraphNode(double coords[], Object extra, boolean planar, int ringLinkCt) {
        this(coords, extra, planar);
        for (int i = 0; i < ringLinkCt; i++) new GraphNodeLink(this);
    }

    // returns the first edge leading to other, or null
    public GraphEdge edgeTo(GraphNode other) {
        GraphNodeLink link = firstLink;
        for (int i = 0; i < valence; i++) {
            GraphNodeLink otherLink;
            // The search assumes firstLink is non-null whenever valence > 0, and stops after one
            // full pass around the ring.
            if ((otherLink = link.edgeLink) != null && otherLink.node == other) return link.edge;
            link = link.next;
        }
        return null;
    }

    public GraphNodeLink link(int ix) {
        if (ix < 0 || ix >= valence) throw new IllegalArgumentException("GraphNodeLink position " + ix +
                " out of bounds for valence " + valence);
        GraphNodeLink retLink = firstLink;
        for (int i = 0; i < ix; i++) retLink = retLink.next;
        return retLink;
    }

    public void numberRing() {
        GraphNodeLink link = firstLink;
        for (int i = 0; i < valence; i++) {
            link.ringNumber = i;
            link = link.next;
        }
    }

    // kill all edges linking to other node
    public void destroyLinksWith(GraphNode other) {
        GraphNodeLink link = firstLink;
        // The edges are collected first, because destroying them while walking the ring would
        // change links and valence.
        GraphEdge edges[] = new GraphEdge[valence];
        int ns = 0;
        for (int i = 0; i < valence; i++) {
            GraphNodeLink otherLink;
            if ((otherLink = link.edgeLink) != null) {
                if (otherLink.node == other)
                    edges[ns++] = link.edge;
            }
            link = link.next;
        }
        for (int i = 0; i < ns; i++) edges[i].destroy();
    }

    // "other" becomes appended ring of "this"
    public void mergeWith(GraphNode other, boolean makeOtherFirst) {
        // Dropping the connecting edges first avoids edges that would loop from this node back to
        // itself after the merge.
        destroyLinksWith(other); // drop any edges between the two nodes first
        int ct = other.valence;
        if (ct > 0) {
            GraphNodeLink link = other.firstLink;
            for (int i = 0; i < ct; i++) {
                link.node = this;
                GraphEdge edge;
                if ((edge = link.edge) != null) {
                    edge.setVector();
                }
                link = link.next;
            }

            // now hook up both rings
            GraphNodeLink start2 = other.firstLink;

            if (firstLink == null) firstLink = start2;
            else {
                // Splices two circular doubly linked rings: the tail of this ring links to other's
                // head, and other's tail links back to this head.
                GraphNodeLink link1 = firstLink.prev, link2 = other.firstLink.prev;
                start2.prev = firstLink.prev;
                link1.next = start2;
                firstLink.prev = link2;
                link2.next = firstLink;

                if (makeOtherFirst) firstLink = start2;

            }
            valence += ct; // empty original ring and zero its size
            other.valence = 0;
            other.firstLink = null;
        }
    }
}
