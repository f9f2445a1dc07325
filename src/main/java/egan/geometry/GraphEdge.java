/*
 * Joins two graph nodes through one GraphNodeLink per end, with the boolean passed to
 * connectToEdge telling the first end from the second, and caches the coordinate difference from
 * end one to end two in vector.
 */
package egan.geometry;

public class GraphEdge {

    public GraphNodeLink link1;
    public GraphNodeLink link2;
    public double vector[]; // difference of the end coordinates, or null if either is missing
    public Object extra;
    public int ID;
    public long group;
    public int piece1, piece2;
    public int eNum1, eNum2;

    public GraphEdge(GraphNode node1, GraphNode node2, Object extra) {
        this.extra = extra;
        link1 = new GraphNodeLink(node1);
        link2 = new GraphNodeLink(node2);
        setVector();
        link1.connectToEdge(this, true);
        link2.connectToEdge(this, false);
    }

    public GraphEdge(GraphNode node1, int pos1, GraphNode node2, int pos2, Object extra) {
        this.extra = extra;
        link1 = node1.link(pos1);
        link2 = node2.link(pos2);
        setVector();
        link1.connectToEdge(this, true);
        link2.connectToEdge(this, false);
    }

    // create two edges from a split edge.  the passed edge becomes first half
    public GraphEdge(GraphEdge edge2, GraphNode midNode, Object extra) {
        // Splitting A→B at M: this edge takes over the B-end link and becomes M→B, then edge2 gets
        // a fresh link at M and becomes A→M; each vector is recomputed only after its ends are
        // final.
        this.extra = extra;
        link1 = new GraphNodeLink(midNode);
        link2 = edge2.link2;
        edge2.link2.edge = this;
        setVector();
        link1.connectToEdge(this, true);
        edge2.link2 = new GraphNodeLink(midNode);
        edge2.setVector();
        edge2.link2.connectToEdge(edge2, false);
    }

    // to be destroyed, an edge just has to detach itself
    public void destroy() {
        // The null checks let destroy run twice; afterwards setVector cannot be used.
        if (link1 != null) link1.destroy();
        if (link2 != null) link2.destroy();
        link1 = null;
        link2 = null;
        extra = null;
    }

    public void setVector() {
        double p1[] = link1.node.coords, p2[] = link2.node.coords;
        if (p1 != null && p2 != null) {
            // Arrays of unequal length are compared only up to the shorter one, so (1,2,3) and
            // (4,6) give (3,4).
            int cc = Math.min(p1.length, p2.length);
            vector = new double[cc];
            for (int i = 0; i < cc; i++) vector[i] = p2[i] - p1[i];
        } else vector = null;
    }

}
