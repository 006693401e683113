/*
 * Turns a fixed table of street names into one OpenGL ES texture each and draws any of them as a
 * rotated label. The constructor builds the shared quad and texture-coordinate buffers. Then, for
 * every entry, it uppercases the text, renders it into a bitmap and uploads it, so the GL context
 * must be current. The stored GL10 is used again by draw. draw places the shared quad at the
 * entry's position and rotation, with that entry's texture bound. Callers choose which indices to
 * draw.
 */
package hu.renrivik.westend.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class StreetTextures {

	static final int COORDS_PER_VERTEX = 2;

	private GL10 gl;

	/**
	 * The quad is 256 by 32 units, half the 512 by 64 bitmap, so a label appears at half the pixel
	 * size of its rendered text.
	 */
	private float txWidth = 256, txHeight = 32;
	public FloatBuffer VertexBuffer, TextureBuffer;

	/**
	 * Each entry gives level, text size, x, y, rotation in degrees and text. The array is built
	 * per instance, so the constructor uppercases each Street once.
	 */
	public Street[] StreetNames = new Street[] {

	/* FÖLDSZINT */
	new Street(1, 40, 395, 530, 60, "Koszto" + "lányi"), new Street(1, 40, 460, 655, 75, "Dezső"), new Street(1, 40,
			480, 730, 88, "Nagykörút"),
			new Street(1, 40, 360, 640, 45, "Arany"), new Street(1, 40, 410, 690, 80, "János"), new Street(1, 40, 420,
					755, 115, "Kiskörút"), new Street(1, 40, 220, 705, 68, "Krúdi Gyula Tér"), new Street(1, 40, 395,
					1040, 68, "Millennium"), new Street(1, 40, 380, 1075, 68, "Udvar"), new Street(1, 32, 480, 1100, 0,
					"Alpár Ignác Köz"), new Street(1, 40, 480, 1290, 75, "Jókai Mór Sétány"), new Street(1, 40, 520,
					1720, 80, "Niagara tér"), new Street(1, 40, 440, 1650, 90, "Kölcsey"), new Street(1, 40, 440, 1745,
					83, "Ferenc"), new Street(1, 40, 450, 1830, 75, "Sétány"), new Street(1, 40, 460, 2170, 0,
					"Nyugati Aluljáró Kapu"),

			/* első emelet */
			new Street(2, 40, 80, 220, 90, "Főbejárat"), new Street(2, 40, 50, 195,
					90, "Ferdinánd Kapu"),
			new Street(2, 40, 230, 370, 70, "Ferdinánd tér"), new Street(2, 40, 455, 480, 55, "Széchenyi"), new Street(
					2, 40, 520, 575, 72, "István"), new Street(2, 40, 545, 650, 88, "Nagykörút"), new Street(2, 20, 375,
					615, -12, "Bocskai István Kiskörút"), new Street(2, 40, 345, 600, 79, "Bethlen Gábor Sétány"),
			new Street(2, 40, 250, 580, 68, "Báthory István Sétány"),
			new Street(2, 40, 495, 980, 68, "Millennium"),
			new Street(2, 40, 480, 1005, 68, "Udvar"),
			new Street(2, 40, 700, 1000, 90, "Kijárat"), new Street(2, 40, 265, 1100, 90, "Főbejárat"), new Street(2,
					40, 235, 1090, 90, "Kabos Kapu"),

			new Street(2, 32, 585, 1415, 85, "Eötvös József Sétány"), new Street(2, 32, 535, 1420, 80,
					"Deák Ferenc Sétány"), new Street(2, 40, 700, 1750, 90, "Kijárat"), new Street(2, 40, 605, 1885, 65,
					"Niagara Tér"), new Street(2, 40, 700, 2000, 90, "Főbejárat"), new Street(2, 40, 675, 1995, 90,
					"Eiffel Kapu"),

			/* masodik emelet */
			new Street(3, 40, 250, 385, 28, "Cukor György Tér"), new Street(3, 40, 490, 505, 1, "Baross Gábor Utca"),
			new Street(3, 40, 720, 505, 90, "Baross Kapu"), new Street(3, 32, 215, 430, 70, "Feljárat Korda Sándor Térre"),
			new Street(3, 32, 210, 490, 70, "A Cinema Cityhez"), new Street(3, 20, 367, 687, -12, "Galamb"), new Street(
					3, 20, 377, 697, -12, "Köz"), new Street(3, 40, 245, 705, 68, "Hild József Sétány"), new Street(3,
					40, 325, 685, 79, "Pollack Mihály Sétány"), new Street(3, 40, 495, 655, 78, "Kós Károly Körút"),
			new Street(3, 40, 520, 630, 70, "Leichner"), new Street(3, 40, 553, 720, 82, "Ödön Körút"), new Street(3,
					40, 455, 1100, 68, "Millennium"), new Street(3, 40, 440, 1140, 68, "Udvar"), new Street(3, 40, 740,
					1200, 90, "Kijárat A Millennium"), new Street(3, 40, 715, 1180, 90, "Tetőkertre És A Játszótérre"),
			new Street(3, 40, 530, 1510, 79, "Ybl Miklós Sétány"), new Street(3, 40, 590, 1450, 83, "Schulek Frigyes Sétány") };

	/**
	 * Field initializers run in order, so this array relies on txWidth and txHeight being declared
	 * above. The four corners are in triangle-strip order, reaching from the origin to the right
	 * and toward negative y.
	 */
	float squareCoords[] = { 0.0f, 0.0f, 0.0f, -txHeight, txWidth, 0.0f, txWidth, -txHeight };

	float color[] = { 1.0f, 1.0f, 1.0f, 1.0f };

	/**
	 * Pairs with squareCoords corner by corner. The origin corner samples t = 1. The corners at
	 * -txHeight sample t = 0, the first row uploaded from the bitmap.
	 */
	float textureCoords[] = { 0, 1, 0, 0, 1, 1, 1, 0 };

	public StreetTextures(GL10 _gl, Context context) {

		gl = _gl;

		ByteBuffer vbb = ByteBuffer.allocateDirect(squareCoords.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		VertexBuffer = vbb.asFloatBuffer();
		VertexBuffer.put(squareCoords);
		VertexBuffer.position(0);

		ByteBuffer byteBuf = ByteBuffer.allocateDirect(textureCoords.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		TextureBuffer = byteBuf.asFloatBuffer();
		TextureBuffer.put(textureCoords);
		TextureBuffer.position(0);

		// Runs after the buffers are built; every entry gets its texture here, so draw can be
		// called with any index in StreetNames.
		for (int i = 0; i < StreetNames.length; i++) {

			StreetNames[i].Text = StreetNames[i].Text.toUpperCase();
			GenStreetTextures(gl, StreetNames[i]);
		}

	}

	private void GenStreetTextures(GL10 gl, Street street) {

		// 512 and 64 are powers of two, which OpenGL ES 1.x textures need; the bitmap is cleared
		// to transparent so only the glyphs show.
		Bitmap bitmap = Bitmap.createBitmap(512, 64, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		bitmap.eraseColor(Color.TRANSPARENT);

		Paint textPaint = new Paint();
		textPaint.setTextSize(street.TextSize);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setARGB(0xff, 0x80, 0x80, 0x80);

		// The baseline sits at y = TextSize so the glyphs hang inside the 64-pixel height; text
		// wider than 512 pixels is cut off.
		canvas.drawText(street.Text, 0, street.TextSize, textPaint);

		gl.glGenTextures(1, street.Texture, 0); // Create Texture

		gl.glBindTexture(GL10.GL_TEXTURE_2D, street.Texture[0]); // Bind the
																	// texture
		// create linear filtered texture
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		// Different possible texture parameters, e.g. GL10.GL_CLAMP_TO_EDGE
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

		// Use the Android GLUtils to specify a two-dimensional texture image
		// from our bitmap
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		// texImage2D has already copied the pixels into GL, so the bitmap can be freed.
		bitmap.recycle();

	}

	/**
	 * streetIndex must be a valid index into StreetNames.
	 */
	public void draw(int streetIndex) {

		gl.glPushMatrix();

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		// White leaves the texture's own colors unchanged under the default modulate texture mode.
		gl.glColor4f(color[0], color[1], color[2], color[3]);
		gl.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, VertexBuffer);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TextureBuffer);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, StreetNames[streetIndex].Texture[0]);

		// Translating before rotating turns the label about its own anchor corner rather than
		// about the map origin; the push and pop keep this change local.
		gl.glTranslatef(StreetNames[streetIndex].PosX, StreetNames[streetIndex].PosY, 0.0f);

		gl.glRotatef(StreetNames[streetIndex].Rotation, 0.0f, 0.0f, 1.0f);

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, squareCoords.length / COORDS_PER_VERTEX);

		// Texturing and client arrays are switched off again so later untextured draws are not
		// affected.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glPopMatrix();

	}

}
