/*
 * Draws a multi-level floor map with the OpenGL ES 1.x fixed pipeline. On surface creation it
 * fills shared GlobalVars caches from the data loader and builds shop polygons, POI markers,
 * street-name textures and a route graph. Each frame then draws only the items whose level equals
 * MyGLSurfaceView.LEVEL. Requests arrive through MyGLSurfaceView's static fields: askForWays
 * starts a route search and ASK_FOR_KEY starts a colour-key pick at touchedX/touchedY, and each
 * flag is cleared once handled. Pan and zoom live in mdx, mdy and mScaleFactor, are set through
 * setTranslate and setScale, and are applied in map units.
 */
package hu.renrivik.westend.opengl;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import hu.renrivik.common.task.SimpleDataLoader;
import hu.renrivik.westend.GlobalVars;
import hu.renrivik.westend.MapActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

public class MyGLRenderer implements GLSurfaceView.Renderer {

	/**
	 * Map size in map units; the projection always shows mMapHeight units vertically, so the
	 * visible width depends on the screen ratio.
	 */
	private int mMapHeight = 2200;
	private int mMapWidth = 760;
	private int mWidth;
	private int mHeight;
	private float mRatio = 1;
	private float mLookAtX = 0f;
	public static int PopShop = 0;
	private float mLimitX = 0f;
	private float mdx = 0f;
	private float mdy = 0f;
	/**
	 * Empty arrays by default, so the draw loops run zero times when loading fails.
	 */
	private PolyShop[] mShops = new PolyShop[0];
	private POIStore[] mPOIs = new POIStore[0];
	private float mScaleFactor;
	private StreetTextures mStreetTextures;
	private WayStore mWayStore;
	private boolean showWays = false;


	
	/**
	 * Loads areas, POIs and ways only when the shared GlobalVars copies are still null, so a
	 * recreated surface reuses data already fetched. Every load failure is swallowed, leaving the
	 * array empty, and an entry that fails to parse is left null and skipped when drawing.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		try {
			if (GlobalVars.GetAllArea == null) {
				SimpleDataLoader sdl;
				JSONObject resp;
				sdl = new SimpleDataLoader(MyGLSurfaceView.CONTEXT);
				resp = sdl.parseDataFromFile(GlobalVars.BASEURLV2 + "cmd=GetAllArea", "GetAllArea");
				GlobalVars.GetAllArea = resp.getJSONArray("areas");
			}

		} catch (Exception e) {};

		gl.glClearColor(0.89f, .89f, .89f, 1);

		if (GlobalVars.GetAllArea != null) {
			// A shop whose JSON entry fails to parse stays null in mShops, and the later loops
			// over mShops skip it.
			mShops = new PolyShop[GlobalVars.GetAllArea.length()];
			for(int i=0; i<GlobalVars.GetAllArea.length(); i++) {
				try {
					JSONObject area = GlobalVars.GetAllArea.getJSONObject(i);
					String polygon = area.getString("polygon");
					String triangles = area.getString("triangles");
					mShops[i] = new PolyShop(polygon, triangles);
					mShops[i].setDoorId(area.getInt("doorId"));
					mShops[i].setId(i);
					mShops[i].setLevel(area.getInt("level"));
					mShops[i].setShopId(area.getInt("shopId"));
				} catch (Exception e) { mShops[i] = null; };
			}
		}

		// If either cache is missing, both lists are reloaded; each fetch has its own try, so one
		// can succeed while the other stays null, and then no POIs are built.
		if (GlobalVars.GetAllPOI == null || GlobalVars.GetAllPOIType == null) {
			try {
				SimpleDataLoader sdl;
				JSONObject resp;
				sdl = new SimpleDataLoader(MyGLSurfaceView.CONTEXT);
				resp = sdl.parseDataFromFile(GlobalVars.BASEURLV2 + "cmd=GetAllPOI", "GetAllPOI");
				GlobalVars.GetAllPOI = resp.getJSONArray("pois");
			} catch (Exception e) {};

			try {
				SimpleDataLoader sdl = new SimpleDataLoader(MyGLSurfaceView.CONTEXT);
				JSONObject resp = sdl.parseDataFromFile(GlobalVars.BASEURLV2 + "cmd=GetAllPOIType", "GetAllPOIType");
				GlobalVars.GetAllPOIType = resp.getJSONArray("pois");
			} catch (Exception e) {};
		}


		if (GlobalVars.GetAllPOI != null && GlobalVars.GetAllPOIType != null) {
			try {
				// The instance is not kept; what matters is that its constructor fills the static
				// POITypes.POITextures table with one texture per type.
				new POITypes(MyGLSurfaceView.CONTEXT, gl, GlobalVars.GetAllPOIType.length());

				mPOIs = new POIStore[GlobalVars.GetAllPOI.length()];
				// A single try wraps this loop, so the first bad entry ends it and the remaining
				// slots stay null, which the draw loop skips.
				for(int i=0; i<GlobalVars.GetAllPOI.length(); i++) {
					JSONObject poi = GlobalVars.GetAllPOI.getJSONObject(i);
					JSONObject coordsObj = poi.getJSONObject("coords");
					mPOIs[i] = new POIStore(poi.getInt("level"), poi.getInt("type"), Float.valueOf(coordsObj.getString("x")), Float.valueOf(coordsObj.getString("y")));
				}
			} catch (Exception e){e.printStackTrace();};
		}

		// Rebuilt on every surface creation, unlike the cached data, since texture names from an
		// earlier GL context are not valid in a new one.
		mStreetTextures = new StreetTextures(gl, MyGLSurfaceView.CONTEXT);


		if (GlobalVars.GetAllNode == null || GlobalVars.GetAllWay == null) {
			try {
				SimpleDataLoader sdl = new SimpleDataLoader(MyGLSurfaceView.CONTEXT);
				JSONObject resp = sdl.parseDataFromFile(GlobalVars.BASEURLV2 + "cmd=GetAllWay", "GetAllWay");
				GlobalVars.GetAllWay = resp.getJSONArray("ways");
			} catch (Exception e){};

			try {
				SimpleDataLoader sdl = new SimpleDataLoader(MyGLSurfaceView.CONTEXT);
				JSONObject resp = sdl.parseDataFromFile(GlobalVars.BASEURLV2 + "cmd=GetAllNode", "GetAllNode");
				GlobalVars.GetAllNode = resp.getJSONArray("nodes");
			} catch (Exception e){};
		}


		if (GlobalVars.GetAllNode != null && GlobalVars.GetAllWay != null) {
			mWayStore = new WayStore();
			try {
				// Nodes are added before ways, and one bad entry stops the rest of both loops.
				for (int i = 0; i < GlobalVars.GetAllNode.length(); i++) {
					JSONObject node = GlobalVars.GetAllNode.getJSONObject(i);
					JSONObject coordsObj = node.getJSONObject("coords");
					mWayStore.addNode(node.getInt("id"), node.getInt("level"), Float.valueOf(coordsObj.getString("x")), Float.valueOf(coordsObj.getString("y")));
				}
				for (int i = 0; i < GlobalVars.GetAllWay.length(); i++) {
					JSONObject way = GlobalVars.GetAllWay.getJSONObject(i);
					mWayStore.addWays(way.getInt("id"), way.getInt("startNodeId"), way.getInt("stopNodeId"));
				}
			} catch (Exception e) {e.printStackTrace();};

			// A pending PopShop request is resolved only when node and way data loaded; matched or
			// not it is reset to 0, and a miss also clears the selected shop index.
			if (PopShop > 0) {
				boolean talalt = false;
				for (PolyShop shop : mShops) {
					if (shop != null && PopShop == shop.getShopId()) {
						MapActivity.SELF.ShowSelectedShopDetails(shop.getShopId());
						MyGLSurfaceView.selectedShopIndex = shop.getId();
						MyGLSurfaceView.LEVEL = shop.getLevel();
						MapActivity.SELF.setLabels(MyGLSurfaceView.LEVEL);
						talalt = true;
						PopShop = 0;
					}
				}
				if (!talalt) {
					PopShop = 0;
					MyGLSurfaceView.selectedShopIndex = -1;
				}
			}
		}
	}
		

    @Override
	public void onDrawFrame(GL10 gl) {
		// Route request: the start door and level come from the shop matching fromShopId, and the
		// end door and selected shop come from the shop matching toShopId.
		if (MyGLSurfaceView.askForWays) {
	    	int startNodeId = -1; int endNodeId = -1;
	    	int endLevel = 1; int endShopId = -1; int selIdx = -1;
	        MyGLSurfaceView.selectedShopLevel = -1;
	        for (PolyShop ps: mShops) {
	        	if (ps == null) continue;
				if (MyGLSurfaceView.fromShopId == ps.getShopId()) {
					startNodeId = ps.getDoorId();
					endLevel = ps.getLevel();
				}
				if (MyGLSurfaceView.toShopId == ps.getShopId()) {
					endNodeId = ps.getDoorId();
					endShopId = ps.getShopId();
					selIdx = ps.getId();
					MyGLSurfaceView.selectedShopLevel = ps.getLevel();
				}
			}
			// Door ids of -1 are passed when a shop id is not found; findWay decides the result.
			// Without way data there is no route.
			showWays = mWayStore != null && mWayStore.findWay(startNodeId, endNodeId);
			MyGLSurfaceView.selectedShopIndex = selIdx;
			// The view switches to the start shop's level (1 if that shop was not found), and
			// DIRTYLEVEL forces the route buffers to be regenerated before they are drawn.
			MyGLSurfaceView.LEVEL = endLevel;
			MapActivity.SELF.setLabels(MyGLSurfaceView.LEVEL);
			MyGLSurfaceView.askForWays = false;
			MyGLSurfaceView.DIRTYLEVEL = true;

            // Destination details appear only when that shop sits on the level now shown.
            if (MyGLSurfaceView.selectedShopLevel > -1 && MyGLSurfaceView.selectedShopLevel == MyGLSurfaceView.LEVEL) {
                MapActivity.SELF.ShowSelectedShopDetails(endShopId);
            } else {
                MapActivity.SELF.HideShopDetails();
            }

			MapActivity.pd.dismiss();
			// No ways
			if (!showWays) {
				MapActivity.SELF.ShowFailedWayAlert();
			}
		}

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// The map is scaled about its own origin and then shifted by mdx, mdy, so a map x lands at
		// mdx + x * mScaleFactor in projection units.
		GLU.gluLookAt(gl, 0, 0, 10, 0, 0, 0, 0, 1, 0);
		gl.glTranslatef(mdx, mdy, 0.0f);
        gl.glScalef(mScaleFactor, mScaleFactor, 1.0f);

		gl.glLineWidth(1.0f);


		if (MyGLSurfaceView.ASK_FOR_KEY) {
			// Render shops in their color keys and read the pixel under the touch point
			MyGLSurfaceView.DRAW_COLOR_KEY = true;
            gl.glPushMatrix();
			gl.glClearColor(1, 1, 1, 1);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			gl.glDisable(GL10.GL_BLEND);
			gl.glDisable(GL10.GL_DITHER);
			gl.glDisable(GL10.GL_FOG);
			gl.glDisable(GL10.GL_LIGHTING);
			gl.glShadeModel(GL10.GL_FLAT);

			for (int i = 0; i < mShops.length; i++) {
				if (mShops[i] != null && mShops[i].getLevel() == MyGLSurfaceView.LEVEL) {
						mShops[i].draw(gl);
				}
			}

			ByteBuffer colorBuffer = ByteBuffer.allocateDirect(4);
			colorBuffer.order(ByteOrder.nativeOrder());

			// Touch y counts down from the top of the view while glReadPixels counts up from the
			// bottom, hence mHeight - touchedY; a tap at y = 100 on a 1920-pixel view reads row
			// 1820.
			gl.glReadPixels((int) MyGLSurfaceView.touchedX, mHeight - (int) MyGLSurfaceView.touchedY, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, colorBuffer);

			int selPoly = PolyShop.getIdFromColorKey(colorBuffer.get(0), colorBuffer.get(1), colorBuffer.get(2));

			// Any decoded id at or beyond the shop count clears the selection and hides the
			// details; a hit makes that shop the route destination and hides any route shown.
			if (selPoly < mShops.length) {
				showWays = false;
				MyGLSurfaceView.selectedShopIndex = selPoly;
				MyGLSurfaceView.toShopId = mShops[selPoly].getShopId();
                MyGLSurfaceView.selectedShopLevel = mShops[selPoly].getLevel();
                MapActivity.SELF.ShowSelectedShopDetails(mShops[selPoly].getShopId());
				MapActivity.SELF.setLabels(MyGLSurfaceView.LEVEL);
			} else {
				MyGLSurfaceView.selectedShopIndex = -1;
                MyGLSurfaceView.selectedShopLevel = -1;
                MyGLSurfaceView.toShopId = -1;
                MapActivity.SELF.HideShopDetails();
				MapActivity.SELF.setLabels(MyGLSurfaceView.LEVEL);
			}
            gl.glPopMatrix();
			MyGLSurfaceView.DRAW_COLOR_KEY = false;
			MyGLSurfaceView.ASK_FOR_KEY = false;
		}
		// This second clear wipes the key image before the buffer is shown, so the pick pass never
		// appears on screen.
		gl.glClearColor(0.89f, .89f, .89f, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glPushMatrix();
		// Blending is re-enabled here because the pick pass turned it off.
		gl.glEnable(GL10.GL_BLEND);

		for (int i = 0; i < mShops.length; i++) {
			if (mShops[i] != null && mShops[i].getLevel() == MyGLSurfaceView.LEVEL) {
				mShops[i].draw(gl);
			}
		}

		// Street-name labels are matched on their Level field and drawn by index.
		for (int i = 0; i < mStreetTextures.StreetNames.length; i++) {
			if (mStreetTextures.StreetNames[i].Level == MyGLSurfaceView.LEVEL) {
				mStreetTextures.draw(i);
			}
		}

		for (int i = 0; i < mPOIs.length; i++) {
			if (mPOIs[i] != null && mPOIs[i].getLevel() == MyGLSurfaceView.LEVEL) {
				mPOIs[i].draw(gl);
			}
		}

		if (showWays) {
			if (MyGLSurfaceView.DIRTYLEVEL) {
				// Route geometry is regenerated only while DIRTYLEVEL is set, which a new route
				// request or onResume causes.
				mWayStore.genBuffers();
				MyGLSurfaceView.DIRTYLEVEL = false;
			}
			mWayStore.draw(gl);
		}

        gl.glPopMatrix();
	}

    @Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);

		mWidth = width; mHeight = height;
        float ratio = (float) width / height;
		mRatio = ratio;

        // For a 1080x1920 view the ratio is 0.5625 and the visible width 1237.5 units; mLookAtX =
        // 380 - 618.75 = -238.75 (mMapWidth / 2 is integer division), so mdx = 238.75 = (1237.5 -
        // 760) / 2 centres the 760-unit map.
        mLookAtX = mMapWidth / 2 - mMapHeight * mRatio / 2;
		mLimitX = mMapHeight * mRatio / 2 + mMapWidth;
		mdx = -mLookAtX;

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// The top-left corner is (0,0) and y grows downward like touch coordinates; the height is
		// always mMapHeight units, so one map unit is mHeight / 2200 pixels on any screen.
		gl.glOrthof(0, mMapHeight * ratio, mMapHeight, 0, 10, -10);

		// Alpha blending setup for the GL_BLEND that onDrawFrame enables.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getMapHeight() {
		return mMapHeight;
	}

	public float getRatio() {
		return mRatio;
	}

	public float getMdx() {
		return mdx;
	}

	public void setMdx(float mdx) {
		this.mdx = mdx;
	}

	public float getMdy() {
		return mdy;
	}

	public void setMdy(float mdy) {
		this.mdy = mdy;
	}

	public int getMapWidth() {
		return mMapWidth;
	}


    public void setScale(float mScaleFactor) {
        this.mScaleFactor = mScaleFactor;
    }

	public void setTranslate(float dx, float dy) {
		// Converts pixel deltas to map units; mMapHeight * mRatio / mWidth equals mMapHeight /
		// mHeight, so both axes use one factor, about 1.146 units per pixel on a 1920-pixel-high
		// view.
		mdx +=  mMapHeight * dx * mRatio / mWidth;
		mdy +=  mMapHeight * dy / mHeight;
		// The clamps keep part of the map on screen: at least 30% of the scaled map width
		// horizontally and 20% of the scaled map height vertically; at scale 1 on 1080x1920, mdx
		// stays within -532 to 1009.5.
		if (mdx > mMapHeight * mRatio - mMapWidth * 0.3f * mScaleFactor)
			mdx =  mMapHeight * mRatio - mMapWidth * 0.3f * mScaleFactor;
		if (mdx < -mMapWidth * 0.7f * mScaleFactor)
			mdx = -mMapWidth * 0.7f  * mScaleFactor;
		if (mdy > mMapHeight - mMapHeight * 0.2f * mScaleFactor)
			mdy =  mMapHeight - mMapHeight * 0.2f  * mScaleFactor;
		if (mdy < -mMapHeight * 0.8f * mScaleFactor)
			mdy = -mMapHeight * 0.8f * mScaleFactor;
	}
}
