/*
 * Robolectric tests of the wish list. They cover reaching it while logged out, listing and
 * deleting a user's items, routing to a selected shop, sharing the list, and adding an own item
 * photographed through the camera. Login goes through ProfileTest.loggedIn against AppRunner's
 * fake server, and the list is reloaded by pausing and resuming the activity controller.
 * MediaScanner answers the media provider call that a camera start makes. The helpers read rows
 * straight from the list's adapter.
 */
package hu.renrivik.westend;

import static hu.renrivik.westend.ProfileTest.text;
import static hu.renrivik.westend.ProfileTest.type;
import static hu.renrivik.westend.ProfileTest.waitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hu.renrivik.dh5.Dh5Pack;
import hu.renrivik.westend.model.MoreTabItem.MoreTabType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ProfileWishlistTest {
	@Before
	public void fresh() {
		AppRunner.reset();
	}

	@Test
	public void loggedOutItOffersTheProfileThenListsAndDeletesTheUsersItems() {
		Intent i = fromMoreTab(AppRunner.start(), MoreTabType.Favorites);
		ActivityController<WishlistActivity> c = Robolectric.buildActivity(WishlistActivity.class, i).setup();
		WishlistActivity w = c.get();
		// Logged out, the screen asks whether to go to the login page, and confirming starts
		// ProfileActivity. After a login on another screen, pause and resume reload the list with
		// two items.
		waitDialog("Átlépjünk a belépés oldalra?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.waitFor(() -> true);
		assertEquals(ProfileActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
		ProfileTest.loggedIn();

		c.pause().resume();
		AppRunner.waitFor(() -> rows(w) == 2);
		assertEquals("CSILLAG DIVAT\nVIRÁGMINTÁS RUHA", label(w, 0));
		// The sum is compared with every non-digit removed, so currency signs and separators do
		// not matter. It drops from 31980 to 18990 after the first item is deleted, so that item
		// counted 12990.
		assertEquals("31980", text(w, R.id.whish_sum).replaceAll("\\D", ""));
		select(w, 0);
		w.onTrash(null);
		// The delete confirmation names the selected item. Afterwards the server's list for user 1
		// keeps a single entry.
		waitDialog("Virágmintás ruha").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.waitFor(() -> rows(w) == 1);
		assertEquals("DELTA CIPŐ\nBŐR FÉLCIPŐ", label(w, 0));
		assertEquals("18990", text(w, R.id.whish_sum).replaceAll("\\D", ""));
		assertEquals(1, AppRunner.server().wishlist("1").size());
	}

	@Test
	public void theSelectedItemIsRoutedToAndTheListShared() {
		AppRunner.start();
		WishlistActivity w = wishlist().get();
		// The second row's shop has id 13, which onWalk hands to MapActivity together with a set
		// AskForStart flag.
		select(w, 1);
		w.onWalk(null);
		assertEquals(MapActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
		assertEquals("13", MapActivity.mTargetShopId);
		assertTrue(MapActivity.AskForStart);

		w.onShare(null);
		Uri share = shadowOf(w).getNextStartedActivity().getData();
		// The share link's u parameter is faceShareWishUrl followed by the SHA-256 of the user id
		// and nick joined, here user 1 and nick teszt.
		assertEquals(GlobalVars.faceShareWishUrl + Dh5Pack.sha256("1teszt"), share.getQueryParameter("u"));
	}

	@Test
	public void anOwnItemIsPhotographedNamedPlacedAndListed() throws Exception {
		AppRunner.start();
		ActivityController<WishlistActivity> c = wishlist();
		WishlistActivity w = c.get();
		w.onTakePhoto(null);
		// With no camera registered, the photo button shows the no-camera message.
		waitDialog("Nem található kamera a készülékben!");

		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Robolectric.buildContentProvider(MediaScanner.class).create("media");
		// storage that cannot take the photo folder: its name leads under a plain file
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File folder = new File(pictures, "WestEndPictures"), plain = new File(pictures, "plain");
		assertTrue(plain.createNewFile());
		Files.createSymbolicLink(folder.toPath(), new File(plain, "x").toPath());
		w.onTakePhoto(null);
		AppRunner.open(shadowOf(w).getNextStartedActivity());
		waitDialog("A küldő tároló/SD kártya nem elérhető.");
		folder.delete();

		w.onTakePhoto(null);
		ActivityController<WishlistOwnItemActivity> oc = Robolectric.buildActivity(WishlistOwnItemActivity.class,
				shadowOf(w).getNextStartedActivity()).setup();
		WishlistOwnItemActivity o = oc.get();
		// The own item screen starts the camera at once with an EXTRA_OUTPUT file URI. The test
		// writes a 1280×960 JPEG to that path and returns RESULT_OK with no data intent, as a
		// camera writing to EXTRA_OUTPUT does.
		Intent camera = shadowOf(o).getNextStartedActivity();
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		shadowOf(o).receiveResult(camera, Activity.RESULT_OK, null);
		// recreate rebuilds the screen as a rotation would, and no new intent may be started, so
		// the photo already taken is kept.
		o = oc.recreate().get(); // turned: no second camera, the photo stays
		assertNull(shadowOf(o).getNextStartedActivity());

		o.httpPost(null);
		// Without a shop and a name the send is refused. Choosing a shop from the dialog's list
		// fills OwnItemShop, yet a name of one space is still refused as bad data.
		waitDialog("Minden adat kitöltése és kép készítése szükséges!");
		o.ShowShopListDialog(null);
		ListView shops = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		shops.performItemClick(null, ((ArrayAdapter<String>) shops.getAdapter()).getPosition("Delta Cipő"), 0);
		assertEquals("Delta Cipő", text(o, R.id.OwnItemShop));
		type(o, R.id.OwnItemName, " ");
		o.httpPost(null);
		waitDialog("Nem megfelelő adatok!");

		type(o, R.id.OwnItemName, "Saját táska");
		o.httpPost(null);
		waitDialog("Sikeres rögzítés").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.waitFor(o::isFinishing);
		// The upload carries shop id 13, the id of the chosen shop, and its image is scaled from
		// 1280 to 640 pixels wide. The byte count for decoding comes from the upload's size entry.
		Map<String, Object> up = AppRunner.server().uploads().get(0);
		assertEquals("13", up.get("shopId"));
		assertEquals(640, BitmapFactory.decodeByteArray((byte[]) up.get("data"), 0, (int) up.get("size")).getWidth());

		// After the reload, the new item shows as the third row.
		c.pause().resume();
		AppRunner.waitFor(() -> rows(w) == 3);
		assertEquals("DELTA CIPŐ\nSAJÁT TÁSKA", label(w, 2));
	}

	// ------------------------------------------------------------------ helpers

	/** the host's MediaStore as far as a camera start (targetSdk 17) needs it: it scans the photo's file */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Returns a Bundle holding, under EXTRA_STREAM, the file URI of the path passed in arg;
		 * the provider's other methods return null or 0.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** the intent the More tab's item starts, reached from the given screen's tab bar */
	static Intent fromMoreTab(Activity screen, MoreTabType item) {
		// Clicks the cell tagged with the item in every More row, then returns whatever intent
		// MoreTabActivity started. If no cell matches, nothing is clicked and the next started
		// intent is returned as it is.
		screen.findViewById(R.id.menu_info).performClick();
		MoreTabActivity more = AppRunner.open(AppRunner.nextStarted(screen));
		ListView lv = (ListView) more.findViewById(R.id.moreListView);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View cell = lv.getAdapter().getView(i, null, lv).findViewWithTag(item);
			if (cell != null)
				cell.performClick();
		}
		return shadowOf(more).getNextStartedActivity();
	}

	/** the logged-in user's wish list, loaded */
	private static ActivityController<WishlistActivity> wishlist() {
		ProfileTest.loggedIn();
		ActivityController<WishlistActivity> c = Robolectric.buildActivity(WishlistActivity.class).setup();
		AppRunner.waitFor(() -> rows(c.get()) == 2);
		return c;
	}

	private static ListView list(WishlistActivity w) {
		return (ListView) w.findViewById(R.id.list);
	}

	private static int rows(WishlistActivity w) {
		// Gives -1 until an adapter is set, so row-count waits keep polling instead of failing on
		// a null adapter.
		return list(w).getAdapter() == null ? -1 : list(w).getAdapter().getCount();
	}

	private static View row(WishlistActivity w, int i) {
		return list(w).getAdapter().getView(i, null, list(w));
	}

	private static String label(WishlistActivity w, int i) {
		return ((TextView) row(w, i).findViewById(R.id.openertv)).getText().toString();
	}

	private static void select(WishlistActivity w, int i) {
		row(w, i).findViewById(R.id.opener).performClick();
		// Clicking a row's opener must mark that position as checked in the list.
		assertTrue(list(w).isItemChecked(i));
	}
}
