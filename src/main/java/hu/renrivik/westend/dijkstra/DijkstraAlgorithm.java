package hu.renrivik.westend.dijkstra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shortest paths from one source over the graph's directed edges: call execute(source), then
 * getPath(target).
 */
public class DijkstraAlgorithm {

	private final Map<Vertex, List<Edge>> outEdges = new HashMap<Vertex, List<Edge>>();
	private Set<Vertex> settledNodes;
	private Set<Vertex> unSettledNodes;
	private Map<Vertex, Vertex> predecessors;
	private Map<Vertex, Double> distance;

	public DijkstraAlgorithm(Graph graph) {
		for (Edge edge : graph.getEdges()) {
			List<Edge> list = outEdges.get(edge.getSource());
			if (list == null) {
				list = new ArrayList<Edge>();
				outEdges.put(edge.getSource(), list);
			}
			list.add(edge);
		}
	}

	public void execute(Vertex source) {
		settledNodes = new HashSet<Vertex>();
		unSettledNodes = new HashSet<Vertex>();
		distance = new HashMap<Vertex, Double>();
		predecessors = new HashMap<Vertex, Vertex>();
		distance.put(source, 0.0);
		unSettledNodes.add(source);
		while (!unSettledNodes.isEmpty()) {
			Vertex node = getMinimum(unSettledNodes);
			settledNodes.add(node);
			unSettledNodes.remove(node);
			findMinimalDistances(node);
		}
	}

	private void findMinimalDistances(Vertex node) {
		List<Edge> list = outEdges.get(node);
		if (list == null) {
			return;
		}
		for (Edge edge : list) {
			Vertex target = edge.getDestination();
			if (settledNodes.contains(target)) {
				continue;
			}
			double d = getShortestDistance(node) + edge.getWeight();
			if (d < getShortestDistance(target)) {
				distance.put(target, d);
				predecessors.put(target, node);
				unSettledNodes.add(target);
			}
		}
	}

	private Vertex getMinimum(Set<Vertex> vertexes) {
		Vertex minimum = null;
		for (Vertex vertex : vertexes) {
			if (minimum == null || getShortestDistance(vertex) < getShortestDistance(minimum)) {
				minimum = vertex;
			}
		}
		return minimum;
	}

	private double getShortestDistance(Vertex destination) {
		Double d = distance.get(destination);
		return d == null ? Double.MAX_VALUE : d;
	}

	/*
	 * az út a forrástól a célig, null ha a cél nem érhető el
	 */
	public LinkedList<Vertex> getPath(Vertex target) {
		if (!distance.containsKey(target)) {
			return null;
		}
		LinkedList<Vertex> path = new LinkedList<Vertex>();
		Vertex step = target;
		path.add(step);
		while (predecessors.get(step) != null) {
			step = predecessors.get(step);
			path.add(step);
		}
		Collections.reverse(path);
		return path;
	}
}
