/*
 * Renders one shop on the map as a filled triangle mesh plus an outline, and carries a numeric id
 * that can be written into a draw color and read back from it. The constructor turns two
 * comma-separated coordinate strings into direct float buffers, and draw hands these to OpenGL ES
 * 1.x. draw reads static flags on MyGLSurfaceView to choose the pass. In the normal pass the
 * selected shop gets its own fill. In the color-key pass the key colors from setId are drawn and
 * the outline is skipped. The static getIdFromColorKey overloads reverse the encoding done by
 * setId.
 */
package hu.renrivik.westend.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class PolyShop {

	private FloatBuffer vertexBufferTriangle;
	private FloatBuffer vertexBufferPolygon;

	float triangleCoords[];
	float polygonCoords[];

	/**
	 * Colors are 16.16 fixed-point for glColor4x, so value << 8 scales an 8-bit channel into the
	 * 0..65535 range; 178 << 8 = 45568, about 0.70, and 65535 is about 1.0.
	 */
	int colorTriangles[] = { 178 << 8, 178 << 8, 178 << 8, 65535 };
	int colorSelectedTriangles[] = { 203 << 8, 2 << 8, 36 << 8, 65535 };
	/**
	 * Black outline with alpha 136 << 8, about 0.53.
	 */
	int colorPolygon[] = { 0, 0, 0, 136 << 8 };
	public int colorKeyR, colorKeyG, colorKeyB;

	int COORDS_PER_VERTEX = 2;

	private int mShopId = -1;
	private int mLevel = 1;
	private int mDoorId = -1;
	private int mId = 0;

	/**
	 * Both strings are x,y values separated by commas; Float.valueOf throws NumberFormatException
	 * on any token that is not a number, including an empty string.
	 */
	public PolyShop(String polygon, String triangles) {

		String[] stringCoords = triangles.split(",");
		triangleCoords = new float[stringCoords.length];
		for (int i = 0; i < stringCoords.length; i++) {
			triangleCoords[i] = Float.valueOf(stringCoords[i]);
		}

		stringCoords = polygon.split(",");
		polygonCoords = new float[stringCoords.length];
		for (int i = 0; i < stringCoords.length; i++) {
			polygonCoords[i] = Float.valueOf(stringCoords[i]);
		}

		// Four bytes per float; glVertexPointer reads a direct buffer in native byte order, and
		// position(0) rewinds after put so drawing starts at the first coordinate.
		ByteBuffer vbbTriangles = ByteBuffer.allocateDirect(triangleCoords.length * 4);
		vbbTriangles.order(ByteOrder.nativeOrder());
		vertexBufferTriangle = vbbTriangles.asFloatBuffer();
		vertexBufferTriangle.put(triangleCoords);
		vertexBufferTriangle.position(0);

		ByteBuffer vbbPolygon = ByteBuffer.allocateDirect(polygonCoords.length * 4);
		vbbPolygon.order(ByteOrder.nativeOrder());
		vertexBufferPolygon = vbbPolygon.asFloatBuffer();
		vertexBufferPolygon.put(polygonCoords);
		vertexBufferPolygon.position(0);

	}

	public void draw(GL10 gl) {

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		/* rajzolás */
		if (MyGLSurfaceView.DRAW_COLOR_KEY) {
			gl.glColor4x(colorKeyR, colorKeyG, colorKeyB, 65535);
		} else if (MyGLSurfaceView.selectedShopIndex == this.mId) {
			gl.glColor4x(colorSelectedTriangles[0], colorSelectedTriangles[1], colorSelectedTriangles[2],
					colorSelectedTriangles[3]);
		} else {
			gl.glColor4x(colorTriangles[0], colorTriangles[1], colorTriangles[2], colorTriangles[3]);
		}
		gl.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, vertexBufferTriangle);
		// Vertex count is coordinates over two, so triangleCoords should hold whole triangles, a
		// multiple of six values.
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, triangleCoords.length / COORDS_PER_VERTEX);

		// Only the fill carries the key color, so the outline is left out of the color-key pass.
		if (!MyGLSurfaceView.DRAW_COLOR_KEY) {
			gl.glColor4x(colorPolygon[0], colorPolygon[1], colorPolygon[2], colorPolygon[3]);
			gl.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, vertexBufferPolygon);
			gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, polygonCoords.length / COORDS_PER_VERTEX);
		}

		/* vertex array kikapcsolása */
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	public int getShopId() {
		return mShopId;
	}

	public void setShopId(int mShopId) {
		this.mShopId = mShopId;
	}

	public int getLevel() {
		return mLevel;
	}

	public void setLevel(int mLevel) {
		this.mLevel = mLevel;
	}

	public int getDoorId() {
		return mDoorId;
	}

	public void setDoorId(int mDoorId) {
		this.mDoorId = mDoorId;
	}

	public int getId() {
		return mId;
	}

	/* encodes the id into the top nibble of each fixed-point color channel */
	public void setId(int mId) {
		this.mId = mId;
		// Worked example for id 0x123: R = 0x1230 & 0xf000 | 0x888 = 0x1888, G = 0x2888, B =
		// 0x3888. Only the low 12 bits of the id fit, and 0x888 puts each channel midway inside
		// its nibble step.
		this.colorKeyR = ((mId << 4) & 0xf000 | 0x888);
		this.colorKeyG = ((mId << 8) & 0xf000 | 0x888);
		this.colorKeyB = ((mId << 12) & 0xf000 | 0x888);
	}

	/* decodes the id from a color key set in setId */
	public static int getIdFromColorKey(int colorKeyR, int colorKeyG, int colorKeyB) {
		int id = 0, r, g, b;

		// Shifts each channel's top nibble back into place: 0x1888 gives 0x100, 0x2888 gives 0x20
		// and 0x3888 gives 3, so the id is 0x123.
		r = colorKeyR >> 4 & 0x0f00;
		g = colorKeyG >> 8 & 0x00f0;
		b = colorKeyB >> 12 & 0x000f;

		id = r | g | b;

		return id;
	}

	/**
	 * Same decoding for 8-bit channels, where the key's top nibble is the byte's high nibble:
	 * 0x18, 0x28 and 0x38 give 0x100 | 0x20 | 3 = 0x123. Bytes above 0x7f are sign-extended to
	 * negative ints, but the masks drop the extra bits.
	 */
	public static int getIdFromColorKey(byte colorKeyR, byte colorKeyG, byte colorKeyB) {
		int id = 0, r, g, b;

		r = colorKeyR;
		g = colorKeyG;
		b = colorKeyB;

		r = r << 4 & 0x0f00;
		g = g & 0x00f0;
		b = b >> 4 & 0x000f;

		id = r | g | b;

		return id;
	}

}
