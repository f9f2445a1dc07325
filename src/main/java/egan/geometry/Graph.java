/*
 * Keeps nodes and edges in arrays that grow by a fixed step when full, and gives each new node or
 * edge an ID equal to its array index. When dim is positive, a PointManager records every node's
 * coordinates under that same index, so createNodeIfDistinct can reuse a node lying within tol of
 * a new point.
 */
package egan.geometry;

public class Graph {

    public GraphNode nodes[];
    public GraphEdge edges[];
    int nodeCap, edgeCap, nodeInc, edgeInc;
    int dim;
    double tol;
    PointManager pm;
    boolean planar;
    public int nNodes, nEdges;

    public Graph(int ni, int nI, int ei, int eI, int dim, double tol) {
        nodeCap = ni;
        edgeCap = ei;
        nodeInc = nI;
        edgeInc = eI;
        nodes = new GraphNode[ni];
        edges = new GraphEdge[ei];
        this.dim = dim;
        this.tol = tol;
        if (dim > 0) pm = new PointManager(dim, tol);
    }

    /**
     * Runs before each node is stored; when the array is full, a larger one with nodeCap + nodeInc
     * slots receives the existing nNodes entries.
     */
    private void nodeRoom() {
        if (nNodes == nodeCap) {
            GraphNode newNodes[] = nodes;
            nodes = new GraphNode[nodeCap += nodeInc];
            System.arraycopy(newNodes, 0, nodes, 0, nNodes);
        }
    }

    private void edgeRoom() {
        if (nEdges == edgeCap) {
            GraphEdge newEdges[] = edges;
            edges = new GraphEdge[edgeCap += edgeInc];
            System.arraycopy(newEdges, 0, edges, 0, nEdges);
        }
    }

    public GraphNode createNode(double coords[], Object extra) {
        return createNode(coords, extra, 0);
    }

    public GraphNode createNode(double coords[], Object extra, int ringLinkCt) {
        nodeRoom();
        // Registering the point under nNodes keeps point indices equal to node IDs.
        if (pm != null) pm.add(coords, nNodes);
        GraphNode node = new GraphNode(coords, extra, planar, ringLinkCt);
        node.ID = nNodes;
        nodes[nNodes++] = node;
        return node;
    }

    public GraphNode createNodeIfDistinct(double coords[], Object extra) {
        // Needs pm, so the graph must have been built with dim > 0. A returned index of nNodes
        // means the point was new and was just added under the next node's ID; any other index is
        // an existing node.
        int ptI = pm.findOrAdd(coords, nNodes).ptI;
        if (ptI == nNodes) {
            nodeRoom();
            GraphNode newNode = new GraphNode(coords, extra, planar);//create node
            newNode.ID = nNodes;
            nodes[nNodes++] = newNode;
            return newNode;
        } else return nodes[ptI];
    }


    public GraphEdge createEdge(GraphNode node1, GraphNode node2, Object extra) {
        edgeRoom();
        GraphEdge edge = new GraphEdge(node1, node2, extra);
        edge.ID = nEdges;
        edges[nEdges++] = edge;
        return edge;
    }

    public GraphEdge createEdge(GraphNode node1, int ring1, GraphNode node2, int ring2, Object extra) {
        edgeRoom();
        GraphEdge edge = new GraphEdge(node1, ring1, node2, ring2, extra);
        edge.ID = nEdges;
        edges[nEdges++] = edge;
        return edge;
    }

    /**
     * The new edge runs from midNode to the old far end, while the given edge is shortened to end
     * at midNode.
     */
    public GraphEdge splitEdge(GraphEdge edge, GraphNode midNode, Object extra) {
        edgeRoom();
        GraphEdge newEdge = new GraphEdge(edge, midNode, extra);
        newEdge.ID = nEdges;
        edges[nEdges++] = newEdge;
        return newEdge;
    }

    /**
     * Only detaches edges; the arrays and counts keep their entries.
     */
    public void destroy() {
        for (int i = 0; i < nEdges; i++)
            if (edges[i] != null) {
                edges[i].destroy();
            }
    }
}
