/*
 * Tests WayStore's shortest-way search on a five-node graph and reads the found path back by
 * drawing it into a GL10 made with java.lang.reflect.Proxy, which records the vertex buffer and
 * the vertex count instead of rendering.
 */
package hu.renrivik.westend.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;

public class WayStoreTest {
	/** the points of the line strip that draw hands to GL */
	private static float[] drawnPath(WayStore ways) {
		FloatBuffer[] pointer = new FloatBuffer[1];
		int[] count = new int[1];
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, m, args) -> {
					if (m.getName().equals("glVertexPointer"))
						pointer[0] = ((FloatBuffer) args[3]).duplicate();
					if (m.getName().equals("glDrawArrays"))
						count[0] = (Integer) args[2];
					return null;
				});
		ways.genBuffers();
		ways.draw(gl);
		float[] xy = new float[count[0] * 2];
		pointer[0].get(xy);
		return xy;
	}

	@Test
	public void findsTheShortestWayAndReportsAnUnreachableTarget() {
		MyGLSurfaceView.LEVEL = 1;
		WayStore ways = new WayStore();
		ways.addNode(1, 1, 0, 0);
		ways.addNode(2, 1, 10, 0);
		ways.addNode(3, 1, 10, 10);
		ways.addNode(4, 1, 0, 30);
		ways.addNode(5, 1, 50, 50);
		ways.addWays(1, 1, 2);
		ways.addWays(2, 2, 3);
		ways.addWays(3, 1, 4);
		ways.addWays(4, 4, 3);

		// Via 2 the way is 10 + 10 = 20, via 4 about 22.4 + 30, so the path runs 3, 2, 1.
		assertTrue(ways.findWay(3, 1));
		assertArrayEquals(new float[] { 10, 10, 10, 0, 0, 0 }, drawnPath(ways), 0f);
		// Node 5 has no way, so it cannot be reached.
		assertFalse(ways.findWay(1, 5));
	}
}
