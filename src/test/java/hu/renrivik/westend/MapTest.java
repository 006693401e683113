/*
 * Robolectric tests that drive the floor-plan map screens end to end. AppRunner starts the app,
 * the map is opened the way a user reaches it, and the GL renderer is fed a proxy GL10 that
 * records draw calls instead of rendering them. Tests count the recorded draws by primitive mode
 * and texture, tap the GL view and read colours back, pick shops in alert dialogs, and compare the
 * drawn route line strip with expected map coordinates. Static fields on the map classes carry
 * state between openings, so they are reset before every test; the last tests cover the older
 * WebView map, its download and its JavaScript bridge.
 */
package hu.renrivik.westend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import hu.renrivik.westend.model.MoreTabItem;
import hu.renrivik.westend.opengl.MyGLRenderer;
import hu.renrivik.westend.opengl.MyGLSurfaceView;
import hu.renrivik.westend.opengl.POITypes;
import hu.renrivik.westend.opengl.PolyShop;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/** a draw the renderer handed to GL: mode, map-unit x,y pairs, fixed-point colour, bound texture */
	static class Draw {
		/**
		 * mode is the primitive constant passed to glDrawArrays; texture is the id bound at draw
		 * time, 0 if nothing was bound yet.
		 */
		int mode, texture;
		/**
		 * Copied out of the vertex buffer at draw time, two floats per vertex, so later buffer
		 * reuse by the renderer cannot change it.
		 */
		float[] xy;
		/**
		 * Shares the array held by Gpu.colour at draw time; glColor4x replaces that array rather
		 * than writing into it, so earlier draws keep their colour.
		 */
		int[] colour;
	}

	/**
	 * Plays the GPU on a 760×2200 surface, where one pixel is one map unit: records the draws since
	 * the last clear; glReadPixels answers the colour of the last filled area over the point (the
	 * sample areas are rectangles, so an area's bounds are its shape), else the white background.
	 */
	static class Gpu {
		/**
		 * glClear empties it, so after frame() it holds only that frame's draws.
		 */
		List<Draw> draws = new ArrayList<>();
		/**
		 * Red, green, blue in 16.16 fixed point as glColor4x received them; alpha is dropped and
		 * the field stays null until the first glColor4x.
		 */
		int[] colour;
		/**
		 * duplicate() gives an independent position over the same content, so the reads in
		 * glDrawArrays leave the renderer's buffer position untouched.
		 */
		FloatBuffer pointer;
		/**
		 * textures counts the ids handed out so far, so the first generated id is 1 and ids never
		 * repeat within one Gpu.
		 */
		int texture, textures;
		/**
		 * Only the x factor of the last glScalef is kept.
		 */
		float scale;
		/**
		 * Each GL10 call reaches this lambda with its method and arguments; names not listed in
		 * the switch do nothing and only fall through to the return value.
		 */
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "glGenTextures":
				// glGenTextures(n, ids, offset) writes n consecutive ids from offset; for example,
				// asking for 3 on a fresh Gpu writes 1, 2, 3.
				for (int i = 0; i < (Integer) a[0]; i++)
					((int[]) a[1])[(Integer) a[2] + i] = ++textures;
				break;
			case "glBindTexture": texture = (Integer) a[1]; break;
			case "glColor4x": colour = new int[] { (Integer) a[0], (Integer) a[1], (Integer) a[2] }; break;
			// The buffer is the fourth argument; size and stride are ignored, so every vertex is
			// read as two tightly packed floats.
			case "glVertexPointer": pointer = ((FloatBuffer) a[3]).duplicate(); break;
			case "glScalef": scale = (Float) a[0]; break;
			case "glClear": draws.clear(); break;
			case "glDrawArrays":
				Draw d = new Draw();
				d.mode = (Integer) a[0];
				// a[1] is the first vertex and a[2] the count; first 4 and count 4 read floats 8
				// to 15.
				d.xy = new float[2 * (Integer) a[2]];
				pointer.position(2 * (Integer) a[1]);
				pointer.get(d.xy);
				d.colour = colour;
				d.texture = texture;
				draws.add(d);
				break;
			case "glReadPixels":
				// GL counts y up from the bottom while the recorded draws use the map's top-down
				// y, so the row is flipped against the 2200-pixel height.
				int[] c = colourAt((Integer) a[0], 2200 - (Integer) a[1]);
				for (int i = 0; i < 3; i++)
					((ByteBuffer) a[6]).put(i, c == null ? (byte) 255 : toByte(c[i]));
			}
			// A null returned for a primitive int or boolean result would fail on unboxing, so
			// those get 0 and false.
			return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
		});

		/**
		 * Later draws overwrite earlier hits, so the topmost filled area wins, as on screen.
		 */
		int[] colourAt(float x, float y) {
			int[] hit = null;
			for (Draw d : draws) {
				float[] v = d.xy;
				// Vertices 0 and 2 (floats 0, 1 and 4, 5) are taken as opposite corners of the
				// rectangle.
				float x0 = Math.min(v[0], v[4]), x1 = Math.max(v[0], v[4]), y0 = Math.min(v[1], v[5]), y1 = Math.max(v[1], v[5]);
				// Only filled triangles count; outlines, labels and the route line never answer a
				// colour.
				if (d.mode == GL10.GL_TRIANGLES && x0 <= x && x <= x1 && y0 <= y && y <= y1)
					hit = d.colour;
			}
			return hit;
		}

		static byte toByte(int fixed) {
			// 16.16 fixed point to a byte: 65536 gives 255 and 32768 gives 127.5, rounded to 128;
			// the cast wraps values above 127 to negative but keeps the same bits.
			return (byte) Math.round(fixed / 65536.0 * 255);
		}

		/** draws of this mode, bound to one of these textures when given */
		int count(int mode, int... textures) {
			int n = 0;
			for (Draw d : draws)
				n += d.mode == mode && (textures.length == 0 || Arrays.stream(textures).anyMatch(t -> t == d.texture)) ? 1 : 0;
			return n;
		}
	}

	/**
	 * JUnit builds a new instance per test, so every test starts with an empty draw list and
	 * texture ids from 1.
	 */
	Gpu gpu = new Gpu();

	@Before
	public void fresh() {
		// The static fields below keep their values across tests in one JVM, so each is put back:
		// level 1, no selected shop, no flashing shop, no pending start question, no key or way
		// prompts.
		AppRunner.reset();
		MyGLSurfaceView.LEVEL = 1;
		MyGLSurfaceView.selectedShopIndex = MyGLSurfaceView.selectedShopLevel = -1;
		MapActivity.selectedShopFlash = 0;
		MapActivity.AskForStart = false;
		MapViewActivity.selectedShopFlash = 0;
		MyGLRenderer.PopShop = 0;
		MyGLSurfaceView.ASK_FOR_KEY = MyGLSurfaceView.askForWays = false;
	}

	static MyGLSurfaceView glView(Activity map) {
		// The GL view is the first child of the layout's container, not the container itself.
		return (MyGLSurfaceView) ((ViewGroup) map.findViewById(R.id.myGLSurfaceView)).getChildAt(0);
	}

	/** the GL thread's part once the surface is up: create, size and draw a frame */
	void surface(Activity map) {
		// Must run before frame() or tap(): it gives the renderer its textures and the 760×2200
		// size that the readback flip assumes.
		MyGLRenderer r = glView(map).getRenderer();
		r.onSurfaceCreated(gpu.gl, null);
		r.onSurfaceChanged(gpu.gl, 760, 2200);
		frame(map);
	}

	void frame(Activity map) {
		glView(map).getRenderer().onDrawFrame(gpu.gl);
	}

	void tap(Activity map, float x, float y) {
		// A down and an up at the same point form the tap; the frame drawn after it lets the tests
		// read the redrawn map.
		glView(map).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		glView(map).onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, x, y, 0));
		frame(map);
	}

	/** the map as the user opens it from the start: shop finder tab, then the map button */
	MapActivity openMap() {
		// Each step takes the next started intent from the screen before it, so the clicks must
		// happen in this order.
		Activity first = AppRunner.start();
		first.findViewById(R.id.menu_shopfinder).performClick();
		Activity finder = AppRunner.open(shadowOf(first).getNextStartedActivity());
		finder.findViewById(R.id.terkep).performClick();
		return AppRunner.open(shadowOf(finder).getNextStartedActivity());
	}

	static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idling the main looper runs work posted by the click, such as the next dialog, before
		// the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** picks the shop in the shop list dialog with this title */
	static void pick(String title, String shop) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The title is checked first, so a dialog that appears out of order fails here and not as
		// a missing shop.
		assertEquals(title, shadowOf(d).getTitle().toString());
		ListView list = listIn(d.getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (shop.equals(list.getAdapter().getItem(i))) {
				// A fresh row view is built just to carry the click; the row's position is passed
				// as both position and id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		// Fails with the shop's name when no row equals it.
		fail(shop);
	}

	static ListView listIn(View v) {
		// A depth-first search for the first ListView that has an adapter; a matching child is
		// searched twice, once to test and once to return it.
		if (v instanceof ListView && ((ListView) v).getAdapter() != null)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (listIn(((ViewGroup) v).getChildAt(i)) != null)
				return listIn(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** the route line the last frame drew, as x,y pairs */
	float[] route() {
		// The first line strip of the last frame; null means no route was drawn.
		for (Draw d : gpu.draws)
			if (d.mode == GL10.GL_LINE_STRIP)
				return d.xy;
		return null;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int badge(Activity map) {
		// The resource id the level badge's background was created from, which tells which level
		// image is shown.
		return shadowOf(map.findViewById(R.id.map_level).getBackground()).getCreatedFromResId();
	}

	@Test
	public void floorMapDrawsEachLevelZoomsAndCloses() {
		MapActivity map = openMap();
		surface(map);
		View up = map.findViewById(R.id.map_level_up), down = map.findViewById(R.id.map_level_down);
		// level 1: four shops, 16 street labels, 3 POIs
		assertEquals(4, gpu.count(GL10.GL_TRIANGLES));
		assertEquals(4, gpu.count(GL10.GL_LINE_LOOP));
		assertEquals(3, gpu.count(GL10.GL_TRIANGLE_STRIP, POITypes.POITextures));
		assertEquals(16 + 3, gpu.count(GL10.GL_TRIANGLE_STRIP));
		assertEquals(R.drawable.maplevel1vert, badge(map));
		// On the lowest level the down button is hidden; on the top level, further on, the up
		// button is.
		assertEquals(View.GONE, down.getVisibility());

		up.performClick();
		frame(map);
		assertEquals(2, MyGLSurfaceView.LEVEL);
		assertEquals(R.drawable.maplevel2vert, badge(map));
		assertEquals(View.VISIBLE, down.getVisibility());
		assertEquals(4, gpu.count(GL10.GL_TRIANGLES));
		assertEquals(2, gpu.count(GL10.GL_TRIANGLE_STRIP, POITypes.POITextures));
		assertEquals(20 + 2, gpu.count(GL10.GL_TRIANGLE_STRIP));

		up.performClick();
		assertEquals(R.drawable.maplevel3vert, badge(map));
		assertEquals(View.GONE, up.getVisibility());
		down.performClick();
		down.performClick();
		assertEquals(1, MyGLSurfaceView.LEVEL);

		map.onZoomIn(null);
		frame(map);
		// One zoom-in gives 1.3 and zooming back out lands at 1.001, not exactly 1.
		assertEquals(1.3f, gpu.scale, 1e-4);
		map.onZoomOut(null);
		frame(map);
		assertEquals(1.001f, gpu.scale, 1e-4);
		for (int i = 0; i < 10; i++)
			map.onZoomIn(null);
		frame(map);
		// Ten zoom-ins are held at 5, with no rounding error allowed.
		assertEquals(5f, gpu.scale, 0);

		map.onBackClick(null);
		assertTrue(map.isFinishing());
	}

	@Test
	public void tappingAShopShowsItsPanelAndTappingBesideHidesIt() {
		MapActivity map = openMap();
		surface(map);
		// A point inside the Adagio Kávézó area on the ground floor.
		tap(map, 150, 350);
		assertEquals(View.VISIBLE, map.findViewById(R.id.shopDetails).getVisibility());
		assertEquals("Adagio Kávézó", text(map, R.id.shopDetailsName));
		assertEquals("Földszint, A12", text(map, R.id.shopDetailsAddress));
		// the chosen shop is filled in the selection colour
		assertEquals(203 << 8, gpu.colourAt(150, 350)[0]);

		// A point outside every shop area, on the ground floor's walkway.
		tap(map, 380, 1000);
		assertEquals(View.INVISIBLE, map.findViewById(R.id.shopDetails).getVisibility());
	}

	@Test
	public void mapFromShopDetailsShowsThatShopOnceOnly() {
		AppRunner.start();
		// Shop 14 is on level 2, so the map is expected to open there.
		Intent details = new Intent(RuntimeEnvironment.getApplication(), ShopDetailsActivity.class).putExtra("shopid", 14);
		Activity shop = AppRunner.open(details);
		shop.findViewById(R.id.terkepgomb).performClick();
		MapActivity map = AppRunner.open(shadowOf(shop).getNextStartedActivity());
		surface(map);
		assertEquals(2, MyGLSurfaceView.LEVEL);
		assertEquals(R.drawable.maplevel2vert, badge(map));
		assertEquals("Elektro Pont", text(map, R.id.shopDetailsName));
		assertEquals(View.VISIBLE, map.findViewById(R.id.shopDetails).getVisibility());

		// the next opening (map tab, QR, wish list) selects nothing
		MapActivity again = AppRunner.open(new Intent(map, MapActivity.class));
		surface(again);
		assertEquals(View.INVISIBLE, again.findViewById(R.id.shopDetails).getVisibility());
	}

	@Test
	public void routeBetweenTwoShopsChosenFromTheListIsDrawnOnEachLevel() {
		MapActivity map = openMap();
		surface(map);
		map.onSelectStartShop(null);
		// The start question offers two buttons: picking from the shop list, or scanning a QR
		// code.
		assertEquals("Boltok listája", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("QR-kód beolvasása", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		button(AlertDialog.BUTTON_POSITIVE);
		pick("Indulási hely", "Adagio Kávézó");
		pick("Cél", "Elektro Pont");
		frame(map);
		// The progress dialog is already closed once the route's frame is drawn.
		assertFalse(MapActivity.pd.isShowing());
		// doors 1 → 12: 1, 3, 6, 7 on the ground floor, the stairs 7-8, then 8, 9, 11, 12
		assertEquals(1, MyGLSurfaceView.LEVEL);
		// The ground-floor part runs from the start door to the stairs at 380,1000.
		assertArrayEquals(new float[] { 300, 350, 380, 350, 380, 750, 380, 1000 }, route(), 0);
		assertEquals(View.INVISIBLE, map.findViewById(R.id.shopDetails).getVisibility());
		// The up button is expected to be animating while the route goes on to another level.
		assertNotNull(map.findViewById(R.id.map_level_up).getAnimation());

		map.findViewById(R.id.map_level_up).performClick();
		frame(map);
		// On the first floor the line starts at the same stairs point and ends at the target door,
		// where the target's panel is shown.
		assertArrayEquals(new float[] { 380, 1000, 380, 750, 380, 350, 300, 350 }, route(), 0);
		assertEquals("Elektro Pont", text(map, R.id.shopDetailsName));
		assertEquals(View.VISIBLE, map.findViewById(R.id.shopDetails).getVisibility());
	}

	/** the host has a camera */
	static void camera() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
	}

	/** the scanner the map started reads this code */
	static void scan(Activity map, String code) {
		// Takes the next activity started for a result, so every scan must follow the QR button
		// press that launched the scanner.
		Intent scanner = shadowOf(map).getNextStartedActivityForResult().intent;
		assertEquals(ZBarScannerActivity.class.getName(), scanner.getComponent().getClassName());
		shadowOf(map).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	@Test
	public void aStartReadFromAQrCodeWithNoWayToTheTargetFails() {
		MapActivity map = openMap();
		surface(map);
		map.onSelectStartShop(null);
		button(AlertDialog.BUTTON_NEGATIVE);
		// Without a camera feature the QR button only shows a toast and starts nothing.
		assertEquals(map.getString(R.string.error_no_rear_camera), ShadowToast.getTextOfLatestToast());

		camera();
		map.onSelectStartShop(null);
		button(AlertDialog.BUTTON_NEGATIVE);
		// A shop id with no way to the chosen target.
		scan(map, "17");
		pick("Végcél", "Adagio Kávézó");
		frame(map);
		assertEquals("Sikertelen útvonaltervezés!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(route());

		// a code that is no shop id fails the same way, with the target asked for or already given
		map.onSelectStartShop(null);
		button(AlertDialog.BUTTON_NEGATIVE);
		scan(map, "WestEnd A12");
		pick("Végcél", "Adagio Kávézó");
		frame(map);
		assertEquals("Sikertelen útvonaltervezés!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Setting AskForStart and mTargetShopId together puts the map in the state where the
		// target is already known, so no target list appears after the scan.
		MapActivity.AskForStart = true;
		MapActivity.mTargetShopId = "10";
		map.onSelectStartShop(null);
		button(AlertDialog.BUTTON_NEGATIVE);
		scan(map, "WestEnd A12");
		frame(map);
		assertEquals("Sikertelen útvonaltervezés!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The progress dialog is closed on failure too.
		assertFalse(MapActivity.pd.isShowing());
	}

	@Test
	public void routeToAWishListItemAsksOnlyForTheStart() {
		AppRunner.start();
		// A logged-in user 1 makes the wish list load that user's items.
		RuntimeEnvironment.getApplication().getSharedPreferences("WestendPreferences", 0).edit()
				.putBoolean("userLoggedIn", true).putString("userId", "1").commit();
		WishlistActivity wishes = AppRunner.open(new Intent(RuntimeEnvironment.getApplication(), WishlistActivity.class));
		// The list loads off the main thread, so the test waits until it is filled and the
		// progress dialog is gone.
		AppRunner.waitFor(() -> wishes.mWishList != null && !wishes.pd.isShowing());
		WishlistActivity.SetSelectedItem(0); // Virágmintás ruha, in Csillag Divat
		wishes.onWalk(null);
		MapActivity map = AppRunner.open(shadowOf(wishes).getNextStartedActivity());
		surface(map);
		// The map opens straight onto the start question; the target comes from the wish list
		// item.
		button(AlertDialog.BUTTON_POSITIVE);
		pick("Indulási hely", "Fénysugár Optika");
		// Route planning shows a progress dialog; the next frame runs it to completion.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		frame(map);
		// The pending start question is cleared once it has been answered.
		assertFalse(MapActivity.AskForStart);
		// doors 13 → 4: from the first floor down the stairs 8-7 to the ground floor
		assertEquals(2, MyGLSurfaceView.LEVEL);
		// The map switches to the start's level, level 2.
		assertArrayEquals(new float[] { 460, 350, 380, 350, 380, 750, 380, 1000 }, route(), 0);
	}

	@Test
	public void qrReaderOnTheMoreTabScansFirstThenRoutes() {
		Activity first = AppRunner.start();
		camera();
		first.findViewById(R.id.menu_info).performClick();
		Activity more = AppRunner.open(shadowOf(first).getNextStartedActivity());
		ListView list = (ListView) more.findViewById(R.id.moreListView);
		// The QR reader cell sits in row 5 and is found by its tag.
		list.getAdapter().getView(5, null, list).findViewWithTag(MoreTabItem.MoreTabType.QRCodeReader).performClick();
		MapActivity map = AppRunner.open(shadowOf(more).getNextStartedActivity());
		surface(map);
		// No start button is pressed: the map launched the scanner itself when it opened.
		scan(map, "10");
		pick("Végcél", "Delta Cipő");
		frame(map);
		assertArrayEquals(new float[] { 300, 350, 380, 350, 380, 750, 460, 750 }, route(), 0);
	}

	@Test
	public void mapWithNoAreaPoiOrWayDataShowsItsStreetsAndARouteFails() {
		// Nulling the global JSON arrays leaves the map with no areas, POIs, nodes or ways to draw
		// or route over.
		GlobalVars.GetAllArea = GlobalVars.GetAllPOI = GlobalVars.GetAllPOIType = GlobalVars.GetAllNode = GlobalVars.GetAllWay = null;
		camera();
		// Target 14 is preset, so the map asks only for the start, over the QR button.
		MapActivity.AskForStart = true;
		MapActivity.mTargetShopId = "14";
		MapActivity map = AppRunner.open(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
		surface(map);
		assertEquals(0, gpu.count(GL10.GL_TRIANGLES));
		// Only the 16 street labels are drawn.
		assertEquals(16, gpu.count(GL10.GL_TRIANGLE_STRIP));
		button(AlertDialog.BUTTON_NEGATIVE);
		scan(map, "10");
		frame(map);
		assertEquals("Sikertelen útvonaltervezés!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void areaAndPoiEntriesThatFailToParseAreLeftOut() throws Exception {
		AppRunner.start();
		// an area with no outline and a POI with no place, after the good ones
		GlobalVars.GetAllArea.put(new JSONObject().put("shopId", 99).put("level", 2));
		GlobalVars.GetAllPOI.put(new JSONObject().put("level", 2).put("type", 1));
		Intent details = new Intent(RuntimeEnvironment.getApplication(), ShopDetailsActivity.class).putExtra("shopid", 14);
		Activity shop = AppRunner.open(details);
		shop.findViewById(R.id.terkepgomb).performClick();
		MapActivity map = AppRunner.open(shadowOf(shop).getNextStartedActivity());
		surface(map);
		assertEquals("Elektro Pont", text(map, R.id.shopDetailsName));
		// Level 2 still shows its 4 good areas and 2 POIs despite the broken entries.
		assertEquals(4, gpu.count(GL10.GL_TRIANGLES));
		assertEquals(2, gpu.count(GL10.GL_TRIANGLE_STRIP, POITypes.POITextures));
		// The broken area adds no hit region: the walkway point still deselects.
		tap(map, 380, 1000);
		assertEquals(View.INVISIBLE, map.findViewById(R.id.shopDetails).getVisibility());
	}

	@Test
	public void pickColoursTellApartAreasBeyondTheFirstSixteen() {
		// A single-point outline is enough, since only the colour key is checked.
		PolyShop area = new PolyShop("0,0", "0,0");
		area.setId(0xfa5);
		// The key's bytes go through the same rounding glReadPixels applies, so the round trip
		// must give back 0xfa5.
		assertEquals(0xfa5, PolyShop.getIdFromColorKey(Gpu.toByte(area.colorKeyR), Gpu.toByte(area.colorKeyG),
				Gpu.toByte(area.colorKeyB)));
	}

	/** the older HTML map, started after the app's start: it downloads and unpacks the package, then shows it */
	static MapViewActivity openOldMap() {
		AppRunner.start();
		MapActivityOld old = Robolectric.buildActivity(MapActivityOld.class).setup().get();
		// MapActivityOld downloads and unpacks the map package, then starts MapViewActivity with
		// its path.
		return AppRunner.open(AppRunner.nextStarted(old));
	}

	@Test
	public void olderHtmlMapShowsTheDownloadedPageAndCallsItsFunctions() throws Exception {
		MapViewActivity map = openOldMap();
		WebView web = (WebView) map.findViewById(R.id.webView1);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file://") && url.endsWith("/cache_map/map.htm"));
		// the page runs its scripts but reads no other files
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
		String page = new String(Files.readAllBytes(Paths.get(url.substring(7))), StandardCharsets.UTF_8);
		assertTrue(page.contains("function StoreWayFind(") && page.contains("function showstore("));

		map.onSelectStartShop(null);
		button(AlertDialog.BUTTON_POSITIVE);
		pick("Indulási hely", "Adagio Kávézó");
		pick("Cél", "Elektro Pont");
		// The start shop id is passed quoted and the target id as a number.
		assertEquals("javascript:(function() { StoreWayFind('10', 14) } )();", shadowOf(web).getLastLoadedUrl());

		MapViewActivity.selectedShopFlash = 14;
		// Replays the page finishing its load with shop 14 set to flash; the activity answers by
		// calling showstore.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals("javascript:(function() { showstore(14); })()", shadowOf(web).getLastLoadedUrl());

		// the page's westendapp.jumpToShop(12), callable at targetSdk 17 only when annotated
		Object js = shadowOf(web).getJavascriptInterface("westendapp");
		// Looked up by reflection on the object registered under the name the page uses.
		Method jump = js.getClass().getMethod("jumpToShop", int.class);
		assertTrue(jump.isAnnotationPresent(JavascriptInterface.class));
		jump.invoke(js, 12);
		Intent details = shadowOf(map).getNextStartedActivity();
		assertEquals(ShopDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(12, details.getIntExtra("shopid", 0));
	}

	@Test
	public void olderHtmlMapOfTheSameDateIsNotDownloadedAgain() {
		openOldMap();
		MapActivityOld again = Robolectric.buildActivity(MapActivityOld.class).setup().get();
		// A package whose date matches the stored one is not fetched again: MapViewActivity gets
		// an empty path and the downloader finishes at once.
		assertEquals("", shadowOf(again).getNextStartedActivity().getStringExtra("path"));
		assertTrue(again.isFinishing());
	}

	@Test
	public void olderHtmlMapDownloadWithNoRoomSaysSoAndClosesItsDialog() {
		AppRunner.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted external storage with zero free blocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 0, 0, 0);
		MapActivityOld old = Robolectric.buildActivity(MapActivityOld.class).setup().get();
		// The download runs off the main thread, so the test waits for its toast.
		AppRunner.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nincs elegendő szabad hely"));
		// the next start tries again
		assertEquals("", old.getSharedPreferences("WestendPreferences", 0).getString("mapdate", ""));
		// UnzipMap's dialog stays open until its task ends
		AppRunner.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}
}
