package hu.renrivik.westend.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * Loads POI icons into GL textures, indexed by POI type number.
 */
public class POITypes {
	
	public static int[] POITextures;
	public Context mContext;
	private GL10 gl;
	
	public POITypes(Context context, GL10 gl, int POITypeLength) {
		mContext = context;
		this.gl = gl;
		
		// Slot 0 is allocated but never filled, because types are numbered from 1 and index i
		// holds drawable poi i.
		POITextures = new int[POITypeLength + 1];
		
		// Generate texture and stores pointers
		this.gl.glGenTextures(POITypeLength + 1, POITextures, 0);
		
		for (int i = 1; i <= POITypeLength; i++) {
			// A type with no matching drawable gets a null bitmap, so texImage2D or recycle will
			// fail.
			Bitmap img = BitmapFactory.decodeResource(mContext.getResources(), 
					mContext.getResources().getIdentifier("drawable/poi" + String.valueOf(i), null, mContext.getPackageName()));
			
			this.gl.glBindTexture(GL10.GL_TEXTURE_2D, POITextures[i]);
			
			// Scale down if the texture is larger
			this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
					GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			// Scale up if the texture is smaller
			this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
					GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			
			this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
					GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
					GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, img, 0);
	        
	        // Texture is stored into memory by now, clean unused image
	        img.recycle();
		}

	}
}
