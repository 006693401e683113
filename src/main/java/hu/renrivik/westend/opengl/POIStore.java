package hu.renrivik.westend.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One POI icon: the POITypes texture of its type as a square centred on its map point.
 */
public class POIStore {

	static final int COORDS_PER_VERTEX = 2;

	private int mLevel;
	private int mType;
	private float mX;
	private float mY;

	/* az ikon fele oldalhossza térképegységben */
	private float size = 15.0f;

	private FloatBuffer vertexBuffer, textureBuffer;

	float squareCoords[] = { -size, -size, -size, size, size, -size, size, size };

	float color[] = { 1.0f, 1.0f, 1.0f, 1.0f };

	/* a kép felső sora a négyzet felső szélére (kisebb y) kerül */
	float textureCoords[] = { 0, 0, 0, 1, 1, 0, 1, 1 };

	public POIStore(int level, int type, float x, float y) {
		mLevel = level;
		mType = type;
		mX = x;
		mY = y;

		ByteBuffer vbb = ByteBuffer.allocateDirect(squareCoords.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(squareCoords);
		vertexBuffer.position(0);

		ByteBuffer tbb = ByteBuffer.allocateDirect(textureCoords.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		textureBuffer = tbb.asFloatBuffer();
		textureBuffer.put(textureCoords);
		textureBuffer.position(0);
	}

	public int getLevel() {
		return mLevel;
	}

	public void draw(GL10 gl) {

		gl.glPushMatrix();

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glColor4f(color[0], color[1], color[2], color[3]);
		gl.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, vertexBuffer);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, POITypes.POITextures[mType]);

		gl.glTranslatef(mX, mY, 0.0f);

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, squareCoords.length / COORDS_PER_VERTEX);

		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glPopMatrix();
	}
}
