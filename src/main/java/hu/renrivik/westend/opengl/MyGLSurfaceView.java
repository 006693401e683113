/*
 * Hosts MyGLRenderer and turns touch input into map changes: a pinch zooms between 0.5 and 5
 * around the pinch focus, a one-finger drag pans, and a tap with under 5 pixels of travel requests
 * a pick. Rendering runs on demand, so each handler that changes the view calls requestRender. Pan
 * and zoom go to the renderer through its setters. Picks, route requests, the shown level and the
 * selection pass through public static fields that the renderer reads and clears on its next
 * frame.
 */
package hu.renrivik.westend.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.TextView;

public class MyGLSurfaceView extends GLSurfaceView {

	private float scaleFactor = 1f;
	private static float MIN_ZOOM = 0.5f, MAX_ZOOM = 5.0f;

	public static TextView debugText;
	public static boolean DRAW_COLOR_KEY = false;
	public static boolean ASK_FOR_KEY = false;
	public static int LEVEL = 1;

	public static boolean DIRTYLEVEL = true;
    public static int selectedShopLevel = -1;
    public static int selectedShopIndex = -1;

	public static Context CONTEXT;
	public static int debugShopId = 0;
	public static float touchedX = 0;
	public static float touchedY = 0;
	public static int fromShopId = -1;
	public static int toShopId = -1;
	public static boolean askForWays = false;

	private final MyGLRenderer mRenderer;

	private ScaleGestureDetector detector;

	 public MyGLSurfaceView(Context context) {
        super(context);

        // CONTEXT is stored before the renderer exists because the renderer's onSurfaceCreated
        // loads data through it.
        CONTEXT = context;
        detector = new ScaleGestureDetector(this.getContext(), new ScaleListener());

        mRenderer = new MyGLRenderer();
        setRenderer(mRenderer);
        // Without this the renderer's scale would stay 0, and glScalef would collapse every shape
        // to a point.
        mRenderer.setScale(scaleFactor);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

	public MyGLRenderer getRenderer() {
		return mRenderer;
	}

	/**
	 * Multiplies the current zoom and clamps it to 0.5–5; unlike a pinch, it neither adjusts the
	 * pan nor requests a frame.
	 */
	public void setScaleFactor(float factor) {
		scaleFactor *= factor;
		scaleFactor = Math.max(MIN_ZOOM, Math.min(scaleFactor, MAX_ZOOM));
		mRenderer.setScale(scaleFactor);
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float prevScaleFactor = scaleFactor;
            scaleFactor *= detector.getScaleFactor();


            scaleFactor = Math.max(MIN_ZOOM, Math.min(scaleFactor, MAX_ZOOM));
            mRenderer.setScale(scaleFactor);

            // dx, dy are the focus point's offset from the map origin in screen pixels, with the
            // pan converted back from map units; multiplying by 1 - new/old keeps that point under
            // the fingers: focus 500, origin 100, zoom 1 to 2 gives dx = 400 * (1 - 2) = -400, so
            // the point now 800 right of the origin lands at 100 + 800 - 400 = 500.
            float dx = detector.getFocusX() - (mRenderer.getMdx() / (mRenderer.getMapHeight() * mRenderer.getRatio() / mRenderer.getWidth()));
            float dy = detector.getFocusY() - (mRenderer.getMdy() / ((float) mRenderer.getMapHeight() / mRenderer.getHeight()));
            dx *= (1f - scaleFactor / prevScaleFactor);
            dy *= (1f - scaleFactor / prevScaleFactor);
            Log.i("TRANSLATE ", String.valueOf(dx) + " : " + String.valueOf(dy));
            mRenderer.setTranslate(dx, dy);
            requestRender();
            return true;
        }
    }


    private float mOriginalX, mOriginalY;
	private float mPreviousX;
	private float mPreviousY;
	private int mPreviousPointer;

	@Override
    public boolean onTouchEvent(MotionEvent e) {
		detector.onTouchEvent(e);
		// One-finger handling runs only while no pinch is in progress; the previous position is
		// updated at the end of each such event.
		if (!detector.isInProgress()) {
        	int pointerID = e.getPointerId(0);
        	// MotionEvent reports input details from the touch screen
	        // and other input controls.

	        float x = e.getX();
	        float y = e.getY();


	        float dx = x - mPreviousX;
	        float dy = y - mPreviousY;

	        switch (e.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                mOriginalX = x; mOriginalY = y;
	                break;

	            case MotionEvent.ACTION_MOVE:
	                // When the first pointer's id differs from the stored one, this move only
	                // records it, so a delta measured from another finger's last position is not
	                // applied.
	                if (mPreviousPointer == pointerID) {
	                    mRenderer.setTranslate(dx, dy);
	                } else mPreviousPointer = pointerID;

	                requestRender();
	                break;
	            case MotionEvent.ACTION_UP:
					// KATTINTÁS
					float inOffset = 5f;
					// A release within 5 pixels of the press on both axes counts as a tap; its
					// position and ASK_FOR_KEY make the renderer run its colour-key pick on the
					// next frame.
					if (Math.abs(mOriginalX - x) < inOffset && Math.abs(mOriginalY - y) < inOffset) {
						touchedY = y;
						touchedX = x;
						ASK_FOR_KEY = true;
						requestRender();
					}
					break;
	        }

	        mPreviousX = x;
	        mPreviousY = y;
		}

		return true;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Marks the route buffers for regeneration on the next frame that draws a route.
		DIRTYLEVEL = true;
	}


}
