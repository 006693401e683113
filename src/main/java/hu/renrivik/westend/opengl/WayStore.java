/*
 * Holds a navigation graph of map nodes on levels and two-way ways, finds a shortest route with
 * DijkstraAlgorithm, and draws that route for the current level as a red line. Nodes, edges and
 * the last path are static, so every WayStore instance shares them and each new instance clears
 * the graph. Calls go in this order: add nodes, add ways, call findWay, then genBuffers whenever
 * the path or MyGLSurfaceView.LEVEL changes, then draw each frame. debugAllLines and debugDrawAll
 * use the same vertex buffer to show every way on a level.
 */
package hu.renrivik.westend.opengl;

import hu.renrivik.westend.dijkstra.DijkstraAlgorithm;
import hu.renrivik.westend.dijkstra.Edge;
import hu.renrivik.westend.dijkstra.Graph;
import hu.renrivik.westend.dijkstra.Vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class WayStore {

    /*
     * szegmens
     */
    private FloatBuffer vertexBuffer;
    private float color[] = {1.0f, 0.1f, 0.1f, 1.0f};
    private int COORDS_PER_VERTEX = 2;
    private int coordsCount = 0;
    private static List<Vertex> nodes;
    private static List<Edge> edges;
    private static LinkedList<Vertex> Path;

    public WayStore() {
        nodes = new ArrayList<Vertex>();
        edges = new ArrayList<Edge>();
        // Index 0 holds a placeholder so a node's id equals its list index; real ids start at 1.
        nodes.add(0, new Vertex(0, 0, 0, 0));
    }

    public void addNode(int id, int level, float x, float y) {
        // List.add(index, ...) inserts, so ids must arrive as 1, 2, 3 in order: a gap throws
        // IndexOutOfBoundsException and a repeated id shifts the later nodes.
        nodes.add(id, new Vertex(id, level, x, y));
    }

    public void addWays(int id, int fromNode, int toNode) {
        // Each way becomes two directed edges with the same id so it can be walked both ways; both
        // node ids must already be added.
        edges.add(new Edge(id, nodes.get(fromNode), nodes.get(toNode)));
        edges.add(new Edge(id, nodes.get(toNode), nodes.get(fromNode)));
    }

    public boolean findWay(int fromNodeId, int toNodeId) {
        boolean res = false;

        // Ids below 1 would reach the placeholder, so they return false.
        if (fromNodeId >= 1 && toNodeId >= 1) {

            try {
                // The graph is rebuilt on each call, so nodes and ways added since the last search
                // are included.
                Graph graph = new Graph(nodes, edges);
                DijkstraAlgorithm dijkstra = new DijkstraAlgorithm(graph);
                dijkstra.execute(nodes.get(fromNodeId));
                Path = dijkstra.getPath(nodes.get(toNodeId));
            } catch (Exception e) {
                e.printStackTrace();
                // On an exception, Path keeps its previous value.
                return res;
            }

            res = (Path != null && !Path.isEmpty());
        }

        return res;
    }

    /**
     * Path must have been set by findWay. Only nodes on the current level are kept, in path order.
     * If the route leaves the level and comes back, the strip joins the last node before the gap
     * to the first node after it.
     */
    public void genBuffers() {

        ArrayList<Float> coordsList = new ArrayList<Float>();

        for (Vertex node : Path) {

            if (node.getLevel() == MyGLSurfaceView.LEVEL) {
                coordsList.add(node.getX());
                coordsList.add(node.getY());
            }
        }
        coordsCount = coordsList.size();

        // konvertálás float tömbbe
        float[] coordsArray = new float[coordsCount];
        for (int i = 0; i < coordsCount; i++) {
            coordsArray[i] = coordsList.get(i).floatValue();
        }

        ByteBuffer vbb = ByteBuffer.allocateDirect(coordsArray.length * 4);

        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(coordsArray);
        vertexBuffer.position(0);
    }

	/* rajzolás */

    public void draw(GL10 gl) {

		/* vertex array bekapcsolása */
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		/* rajzolás */
        gl.glColor4f(color[0], color[1], color[2], color[3]);

        gl.glLineWidth(3.0f);

        gl.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, vertexBuffer);
        // coordsCount counts floats, two per vertex.
        gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, coordsCount / COORDS_PER_VERTEX);

		/* vertex array kikapcsolása */
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * DEBUG
     */
    public void debugAllLines(int level) {

        ArrayList<Float> coordsList = new ArrayList<Float>();

        // Every way is stored twice, so each segment is added twice; edges that cross levels are
        // left out.
        for (Edge edge : edges) {

            if (edge.getSource().getLevel() == level && edge.getDestination().getLevel() == level) {
                coordsList.add(edge.getSource().getX());
                coordsList.add(edge.getSource().getY());
                coordsList.add(edge.getDestination().getX());
                coordsList.add(edge.getDestination().getY());
            }
        }
        // Overwrites the buffer and count that draw uses, so genBuffers must run again before the
        // path is drawn.
        coordsCount = coordsList.size();

        // konvertálás float tömbbe
        float[] coordsArray = new float[coordsCount];
        for (int i = 0; i < coordsCount; i++) {
            coordsArray[i] = coordsList.get(i).floatValue();
        }

        ByteBuffer vbb = ByteBuffer.allocateDirect(coordsArray.length * 4);

        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(coordsArray);
        vertexBuffer.position(0);
    }

    public void debugDrawAll(GL10 gl) {

		/* vertex array bekapcsolása */
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		/* rajzolás */
        gl.glColor4f(color[0], color[1], color[2], color[3]);

        gl.glLineWidth(3.0f);

        gl.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, vertexBuffer);
        // GL_LINES takes vertices in pairs, one pair per edge.
        gl.glDrawArrays(GL10.GL_LINES, 0, coordsCount / COORDS_PER_VERTEX);

		/* vertex array kikapcsolása */
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

}
