/*
 * Plain holder for one street label: map level, text size, anchor position, rotation in degrees
 * and text; Texture receives its generated texture name.
 */
package hu.renrivik.westend.opengl;

public class Street {

	public int[] Texture = new int[1];

	public int Level;
	public float TextSize, PosX, PosY, Rotation;
	public String Text;

	public Street(int _Level, float _TextSize, float _PosX, float _PosY, float _Rotation, String _Text) {
		Level = _Level;
		TextSize = _TextSize;
		PosX = _PosX;
		PosY = _PosY;
		Rotation = _Rotation;
		Text = _Text;
	}

}
