/*
 * Exercises the WesTrend fashion screens: the category list, the products grid, the gallery and
 * the wish-list call. Each is opened through AppRunner with the string extras these screens pass
 * to each other. Sample data from the server behind AppRunner has categories 1 and 2,
 * subcategories 101, 102 and 201, and items 501, 502 and 602. Tests read texts by view id, use
 * AppRunner.waitFor for lists and images that load asynchronously, and read dialogs through
 * ShadowAlertDialog. Server failures, a login or a missing network are set per test to choose the
 * path taken.
 */
package hu.renrivik.westend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import hu.renrivik.common.utils.Filetools;
import hu.renrivik.westend.model.MoreTabItem.MoreTabType;

@RunWith(RobolectricTestRunner.class)
public class WestrendTest {
	@Before
	public void fresh() {
		AppRunner.reset();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** the gallery of item index of subcategory 101 ("Ruhák": 501, 502), the way the grid opens it */
	private static WestrendGaleryActivity gallery(Activity from, int index) {
		Intent i = new Intent(from, WestrendGaleryActivity.class);
		// Index 0 picks item 501 and any other index picks 502; every extra is sent as a string.
		i.putExtra("itemid", index == 0 ? "501" : "502");
		i.putExtra("currindex", String.valueOf(index));
		i.putExtra("subcatid", "101");
		return AppRunner.open(i);
	}

	/** the message of the dialog that the wish-list button brings up */
	private static String addToWishlist(WestrendGaleryActivity g) {
		// Keeps the current latest dialog so the wait ends only when a new one appears, not on one
		// from an earlier call.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		g.onAddWhislist(null);
		AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void logIn(Activity a, String userId) {
		// commit() writes the login flags synchronously, so the gallery's next click sees the
		// logged-in user.
		a.getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE).edit()
				.putBoolean("userLoggedIn", true).putString("userId", userId).commit();
	}

	@Test
	public void westrendListsTheActiveSubcategoriesOfActiveCategoriesAndARowOpensItsGrid() {
		Activity main = CinemaTest.fromMoreTab(MoreTabType.FashionAndTrends);
		assertEquals("WesTrend", text(main, R.id.titletext));
		ListView lv = (ListView) main.findViewById(R.id.list);
		AppRunner.waitFor(() -> lv.getChildCount() > 0);
		// Four rows: the active subcategories of active categories; "Cipők" appears twice, once
		// under each category.
		assertEquals(4, lv.getAdapter().getCount());
		String[] names = { "Ruhák", "Cipők", "Ingek", "Cipők" };
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], ((TextView) lv.getChildAt(i).findViewById(R.id.openertv)).getText());
			ImageView icon = (ImageView) lv.getChildAt(i).findViewById(R.id.openeriv);
			AppRunner.waitFor(() -> icon.getDrawable() != null);
		}
		// Row 1 is subcategory 102 of category 1, and its opener view starts the grid.
		lv.getChildAt(1).findViewById(R.id.opener).performClick();
		Intent grid = shadowOf(main).getNextStartedActivity();
		assertEquals(WestrendProductsGridActivity.class.getName(), grid.getComponent().getClassName());
		assertEquals("1", grid.getStringExtra("catid"));
		assertEquals("102", grid.getStringExtra("subcatid"));
		assertEquals("Cipők", grid.getStringExtra("title"));
		// currindex is the row's position within the list.
		assertEquals("1", grid.getStringExtra("currindex"));
	}

	@Test
	public void theGridShowsTheItemsMovesBetweenSubcategoriesAndOpensTheGallery() {
		Activity first = AppRunner.start();
		Intent i = new Intent(first, WestrendProductsGridActivity.class);
		// Category 2, whose first subcategory 201 ("Ingek") holds two items.
		i.putExtra("catid", "2").putExtra("subcatid", "201").putExtra("title", "Ingek").putExtra("currindex", "0");
		WestrendProductsGridActivity grid = AppRunner.open(i);
		GridView gv = (GridView) grid.findViewById(R.id.gridview);
		assertEquals("Ingek", text(grid, R.id.product_group));
		assertEquals(2, gv.getAdapter().getCount());
		AppRunner.waitFor(() -> gv.getChildCount() == 2);
		ImageView thumb = (ImageView) gv.getChildAt(0).findViewById(R.id.grid_item_image);
		AppRunner.waitFor(() -> thumb.getDrawable() != null);

		// Up at the first subcategory stays put; down moves to "Cipők" with one item, and a second
		// down stays at the last one.
		grid.upClick(null);
		assertEquals("Ingek", text(grid, R.id.product_group));
		grid.downClick(null);
		assertEquals("Cipők", text(grid, R.id.product_group));
		assertEquals(1, gv.getAdapter().getCount());
		grid.downClick(null);
		assertEquals("Cipők", text(grid, R.id.product_group));
		grid.upClick(null);
		assertEquals("Ingek", text(grid, R.id.product_group));
		AppRunner.waitFor(() -> gv.getChildCount() == 2);

		// The second cell opens item 602 at index 1 of subcategory 201.
		gv.getChildAt(1).performClick();
		Intent g = shadowOf(grid).getNextStartedActivity();
		assertEquals(WestrendGaleryActivity.class.getName(), g.getComponent().getClassName());
		assertEquals("602", g.getStringExtra("itemid"));
		assertEquals("1", g.getStringExtra("currindex"));
		assertEquals("201", g.getStringExtra("subcatid"));

		grid.findViewById(R.id.titletext).performClick();
		assertTrue(grid.isFinishing());
	}

	@Test
	public void aSubcategoryThatFailsToLoadSkipsOnlyItselfAndItsGalleryOpensEmpty() {
		Activity first = AppRunner.start();
		// Removes subcategory 101 from memory and from the file cache, and fails the feed
		// requests, so it can be loaded from nowhere.
		GlobalVars.GetFashionAndTrendsMap.clear();
		new File(Filetools.getFilesDir(first), "cache_json/GetFTCategory101").delete();
		AppRunner.server().failPath("GetFashionAndTrends");
		AppRunner.open(new Intent(first, WestrendMainActivity.class));
		// 102 is still present, so one failing subcategory does not stop the others.
		assertTrue(GlobalVars.GetFashionAndTrendsMap.containsKey("102"));
		assertEquals("", text(gallery(first, 0), R.id.westrend_galery_name));
	}

	@Test
	public void theGalleryPagesThroughTheItemsAndStopsAtTheEnds() {
		WestrendGaleryActivity g = gallery(AppRunner.start(), 0);
		assertEquals("Virágmintás ruha", text(g, R.id.westrend_galery_name));
		// The counter shows position and total; prev on the first item and next on the last leave
		// it unchanged.
		assertEquals("1 / 2", text(g, R.id.westrend_galery_counter));
		ImageView iv = (ImageView) g.findViewById(R.id.westrend_galery_image);
		AppRunner.waitFor(() -> iv.getDrawable() != null);
		g.prevClick(null);
		assertEquals("1 / 2", text(g, R.id.westrend_galery_counter));
		g.nextClick(null);
		assertEquals("Lenvászon ing", text(g, R.id.westrend_galery_name));
		assertEquals("2 / 2", text(g, R.id.westrend_galery_counter));
		g.nextClick(null);
		assertEquals("2 / 2", text(g, R.id.westrend_galery_counter));
		g.prevClick(null);
		assertEquals("Virágmintás ruha", text(g, R.id.westrend_galery_name));
		g.findViewById(R.id.titletext).performClick();
		assertTrue(g.isFinishing());
	}

	@Test
	public void loggedOutTheWishListButtonOffersTheProfileScreen() {
		WestrendGaleryActivity g = gallery(AppRunner.start(), 0);
		assertEquals("Átlépjünk a belépés oldalra?", addToWishlist(g));
		// The positive button leads to the profile screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(ProfileActivity.class.getName(), AppRunner.nextStarted(g).getComponent().getClassName());
	}

	@Test
	public void loggedInTheItemIsAddedAndTheServerKeepsItInTheUsersWishList() {
		WestrendGaleryActivity g = gallery(AppRunner.start(), 1);
		logIn(g, "1");
		assertEquals("A termék felkerült a kedvencei listájára.", addToWishlist(g));
		// The server's list for user "1" now holds item 502, the item of index 1.
		assertTrue(AppRunner.server().wishlist("1").stream().anyMatch(w -> "502".equals(w.get("itemId"))));
	}

	@Test
	public void theReplyStatusAndFailuresPickTheMessage() {
		WestrendGaleryActivity g = gallery(AppRunner.start(), 0);
		logIn(g, "1");
		int before = AppRunner.server().wishlist("1").size();
		// 501 is already on the list: the server answers 201
		assertTrue(addToWishlist(g).startsWith("Hozzáadás sikertelen!"));
		// The 201 reply adds nothing on the server.
		assertEquals(before, AppRunner.server().wishlist("1").size());

		// A failed request shows the reply-processing message.
		AppRunner.server().failPath("AddItemToWishlist");
		assertEquals("A válasz feldolgozása sikertelen!", addToWishlist(g));

		ConnectivityManager cm = (ConnectivityManager) g.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network the message comes before any request is sent.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("A rögzítéshez internetkapcsolat szükséges!", addToWishlist(g));
	}
}
