package hu.renrivik.westend.dijkstra;

/**
 * Directed edge between two vertices. Its weight is the distance between their map coordinates.
 */
public class Edge {
	private final int id;
	private final Vertex source;
	private final Vertex destination;
	private final double weight;

	public Edge(int id, Vertex source, Vertex destination) {
		this.id = id;
		this.source = source;
		this.destination = destination;
		float dx = destination.getX() - source.getX();
		float dy = destination.getY() - source.getY();
		this.weight = Math.sqrt(dx * dx + dy * dy);
	}

	public Vertex getSource() {
		return source;
	}

	public Vertex getDestination() {
		return destination;
	}

	public double getWeight() {
		return weight;
	}
}
