/*
 * Immutable graph node holding an id, a level and planar x/y coordinates, all fixed in the
 * constructor.
 */
package hu.renrivik.westend.dijkstra;

public class Vertex {
	final private int id;
	final private int level;
	final private float x;
	final private float y;

	public Vertex(int id,int level,float x,float y) {
		 
		this.id = id;
		this.level = level;
		this.x = x;
		this.y = y;
	}


	public int getId() {
		return id;
	}


	public int getLevel() {
		return level;
	}


	public float getX() {
		return this.x;
	}


	public float getY() {
		return this.y;
	}
	
	/**
	 * Hashes only the decimal text of the id, which keeps it consistent with equals; level and
	 * coordinates never affect identity in hash-based collections.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + String.valueOf(id).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Vertex other = (Vertex) obj;
		if (id != other.id)
			return false;
		return true;
	}
}
