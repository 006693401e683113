/*
 * Robolectric tests of the profile screen, which swaps login, registration and edit fragments
 * inside one activity. They cover local login, Facebook and Google sign-in given through system
 * properties, the registration checks, editing with a picked picture, logout and failed server
 * calls. Results are checked against AppRunner's fake server and the WestendPreferences shared
 * preferences. Because server calls finish asynchronously, the tests wait through form, which
 * polls for a fragment's root view, and waitDialog, which polls for an alert by its text. The
 * newsletter and wish list tests reuse type, text, waitDialog and loggedIn.
 */
package hu.renrivik.westend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	@Before
	public void fresh() {
		AppRunner.reset();
	}

	@After
	public void signOut() {
		System.clearProperty("westend.facebook.user");
		System.clearProperty("westend.gplus.user");
	}

	@Test
	public void profileTabShowsLoginFormLoggedOutAndStoredProfileLoggedIn() {
		Activity start = AppRunner.start();
		// When logged out, the profile tab opens the login fragment.
		start.findViewById(R.id.menu_profil).performClick();
		ProfileActivity p = AppRunner.open(AppRunner.nextStarted(start));
		form(p, R.id.profileLoginLayout);

		// The login flag and profile fields are written straight into the preferences with commit,
		// so they are stored before the next screen reads them. A new screen must then open the
		// edit form filled from them. The interest string divat,szorakozas ticks the fashion box
		// and leaves the beauty box clear.
		p.getSharedPreferences("WestendPreferences", 0).edit().putBoolean("userLoggedIn", true).putString("userNick", "teszt")
				.putString("userFirstName", "Elek").putString("userInterest", "divat,szorakozas").commit();
		ProfileActivity q = profile();
		form(q, R.id.profileEditLayout);
		assertEquals("teszt Elek", text(q, R.id.profileEditUser) + " " + text(q, R.id.profileEditFirstName));
		assertTrue(((CheckBox) q.findViewById(R.id.profileEditFashion)).isChecked());
		assertFalse(((CheckBox) q.findViewById(R.id.profileEditBeauty)).isChecked());
	}

	@Test
	public void loginRefusesEmptyAndWrongDataAndStoresTheRightUser() {
		ProfileActivity p = profile();
		// An empty password gets the missing-data message and a wrong one the failed-login
		// message. Only the right pair reaches the edit form, which stores user id 1 and shows the
		// mail the server holds.
		login(p, "teszt", "");
		waitDialog("Adja meg a belépési adatokat!");
		login(p, "teszt", "rossz");
		waitDialog("Sikertelen bejelentkezés!");
		login(p, "teszt", "teszt123");
		form(p, R.id.profileEditLayout);
		assertEquals("1", pref(p, "userId"));
		assertEquals("teszt@example.hu", text(p, R.id.profileEditMail));
	}

	@Test
	public void facebookSignInLogsInAKnownUser() {
		// The property's semicolon-separated fields are the social id, first name, last name and
		// mail. The fake server knows this Facebook user, so the click leads straight to the edit
		// form with user id 2 and comUserType 1.
		System.setProperty("westend.facebook.user", "100001;Anna;Közösségi;anna@example.hu");
		ProfileActivity p = profile();
		click(p, R.id.face_login_button);
		form(p, R.id.profileEditLayout);
		assertEquals("2 1", pref(p, "userId") + " " + pref(p, "comUserType"));
	}

	@Test
	public void googleSignInThroughTheAccountChooserLogsInAKnownUser() {
		ProfileActivity p = profile();
		// The property is set after the screen is built, so the Google path reads it at the click.
		// This known user gets user id 3 and comUserType 2.
		System.setProperty("westend.gplus.user", "200002;Gábor;Plusz;gabor@example.hu");
		click(p, R.id.sign_in_button);
		form(p, R.id.profileEditLayout);
		assertEquals("3 2", pref(p, "userId") + " " + pref(p, "comUserType"));
	}

	@Test
	public void facebookSignInOfAnUnknownUserFillsTheRegistrationWhichLogsThemIn() {
		// An unknown Facebook id lands on the registration form, prefilled with the property's
		// names and mail. Registering stores the social id as the new server user's comId and logs
		// in with the server's new id.
		System.setProperty("westend.facebook.user", "555;Ödön;Új;odon@example.hu");
		ProfileActivity p = profile();
		click(p, R.id.face_login_button);
		form(p, R.id.profileRegisterLayout);
		assertEquals("Ödön Új odon@example.hu", text(p, R.id.profileRegisterFirstName) + " "
				+ text(p, R.id.profileRegisterSecondName) + " " + text(p, R.id.profileRegisterMail));

		chooseGenderAndDate(p);
		p.profileRegisterClick(null);
		form(p, R.id.profileEditLayout);
		assertEquals("555", AppRunner.server().user("odon@example.hu").get("comId"));
		assertEquals(AppRunner.server().user("odon@example.hu").get("id"), pref(p, "userId"));
	}

	@Test
	public void googleSignInOfAnUnknownUserRegistersThemWithTheirPicture() {
		// A fifth field carries a picture URL on the fake server. The registration form downloads
		// it into profileImage, and after registering the upload belongs to the new user's id.
		String img = AppRunner.server().baseUrl() + "img/g9.png?w=400&h=300";
		System.setProperty("westend.gplus.user", "200009;Géza;Plusz;geza@example.hu;" + img);
		ProfileActivity p = profile();
		click(p, R.id.sign_in_button);
		form(p, R.id.profileRegisterLayout);
		assertEquals("geza@example.hu", text(p, R.id.profileRegisterMail));
		AppRunner.waitFor(() -> ((ImageView) p.findViewById(R.id.profileImage)).getDrawable() instanceof BitmapDrawable);

		chooseGenderAndDate(p);
		p.profileRegisterClick(null);
		form(p, R.id.profileEditLayout);
		String id = AppRunner.server().user("geza@example.hu").get("id");
		assertEquals(id, pref(p, "userId"));
		assertEquals(id, AppRunner.server().uploads().get(0).get("userId"));
	}

	@Test
	public void registrationChecksTheFormAndShowsTheServersAnswer() throws Exception {
		ProfileActivity p = profile();
		// Submitting the empty registration form gives the missing-data message.
		click(p, R.id.profileLoginRegisterButton);
		p.profileRegisterClick(null);
		waitDialog("Adja meg a regisztrációs adatokat!");

		chooseGenderAndDate(p);
		// Gender item 1 shows as Férfi with hidden code 2. The picker takes a zero-based month,
		// and only the year and the day are checked here.
		assertEquals("Férfi 2 1990 15", text(p, R.id.profileRegisterGender) + " " + text(p, R.id.profileRegisterHiddenGender)
				+ " " + text(p, R.id.profileRegisterYear) + " " + text(p, R.id.profileRegisterDay));
		type(p, R.id.profileRegisterFirstName, "Ida");
		type(p, R.id.profileRegisterSecondName, "Új");
		type(p, R.id.profileRegisterMail, "teszt@example.hu");
		type(p, R.id.profileRegisterUser, "teszt");
		type(p, R.id.profileRegisterPass, "jelszo");
		pickImage(p);
		// Each row changes one field, submits the form and waits for the expected message: a
		// mismatched second password, then a nick the server already holds, then a mail it already
		// holds, and finally a free mail. The rows must run in this order because each one fixes
		// the previous error. Only the successful last row returns to the login form and leaves
		// one upload owned by the new user.
		Object[][] tries = { { R.id.profileRegisterPass2, "x", "Nem egyezik meg a két jelszó!" },
				{ R.id.profileRegisterPass2, "jelszo", "Ez a felhasználónév már foglalt!" },
				{ R.id.profileRegisterUser, "ida", "Ez az email cím már foglalt!" },
				{ R.id.profileRegisterMail, "ida@example.hu", "Sikeres regisztráció!" } };
		for (Object[] t : tries) {
			type(p, (Integer) t[0], (String) t[1]);
			p.profileRegisterClick(null);
			waitDialog((String) t[2]);
		}
		form(p, R.id.profileLoginLayout);
		assertEquals(AppRunner.server().user("ida").get("id"), AppRunner.server().uploads().get(0).get("userId"));
	}

	@Test
	public void editSendsTheChangesAndTheNewPictureThenClosesTheWaitDialog() throws Exception {
		ProfileActivity p = loggedIn();
		type(p, R.id.profileEditFirstName, "Elemér");
		// After the name change, the beauty tick and a new picture, the server holds the new first
		// name. The stored interests become the three ticked values, the upload's URL is kept as
		// userImageUrl, and no progress dialog may still be showing.
		click(p, R.id.profileEditBeauty);
		pickImage(p);
		p.profileEditClick(null);
		waitDialog("Sikeres módosítás!");
		assertEquals("Elemér", AppRunner.server().user("teszt").get("firstName"));
		assertEquals("divat,szepseg,szorakozas", pref(p, "userInterest"));
		assertEquals(AppRunner.server().uploads().get(0).get("url"), pref(p, "userImageUrl"));
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());
	}

	@Test
	public void anUnreadablePictureIsNotUploadedAndTheNewPasswordIsNotKeptReadable() throws Exception {
		ProfileActivity p = loggedIn();
		// Robolectric normally decodes any bytes into a bitmap; turning that off makes the file
		// that is no picture fail to decode.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from a file that is no picture
		pickImage(p, false);
		type(p, R.id.profileEditPass, "ujjelszo1");
		type(p, R.id.profileEditPass2, "ujjelszo1");
		p.profileEditClick(null);
		waitDialog("Sikeres módosítás!");
		// No upload is made for the unreadable file. The server receives the new password, but the
		// preferences must not hold it as plain text.
		assertTrue(AppRunner.server().uploads().isEmpty());
		assertEquals("ujjelszo1", AppRunner.server().user("teszt").get("password"));
		assertFalse(pref(p, "userPass").contains("ujjelszo1"));
	}

	@Test
	public void theEditFormOpensWithoutAUserType() {
		ProfileActivity p = loggedIn();
		// A null comUserType must not stop the edit fragment from building. The fragment is
		// swapped in directly and the pending transaction run at once, so its views exist when
		// checked.
		GlobalVars.comUserType = null;
		p.getSupportFragmentManager().beginTransaction().replace(R.id.profile_container, new ProfileEditFragment()).commit();
		p.getSupportFragmentManager().executePendingTransactions();
		assertEquals("teszt", text(p, R.id.profileEditUser));
	}

	@Test
	public void aPickedPictureIsScaledSavedAndShown() throws Exception {
		ProfileActivity p = loggedIn();
		pickImage(p);
		File saved = new File(p.mImagePath);
		// The 900×600 picture is saved under Pictures/WestEndPictures, and the shown bitmap is
		// scaled down to at most 289 pixels on each side while staying wider than 100.
		assertTrue(saved.getParent().endsWith("Pictures/WestEndPictures") && saved.length() > 0);
		Bitmap shown = ((BitmapDrawable) ((ImageView) p.findViewById(R.id.profileImage)).getDrawable()).getBitmap();
		assertTrue(shown.getWidth() <= 289 && shown.getHeight() <= 289 && shown.getWidth() > 100);
	}

	@Test
	public void theWishListOpensAndLogoutClearsTheLoginAndShowsTheLoginForm() {
		ProfileActivity p = loggedIn();
		// The wish list button starts WishlistActivity. Logout shows the login form and clears the
		// login flag, and a newly built screen also opens on the login form.
		p.profileEditWishlistClick(null);
		assertEquals(WishlistActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		p.profileEditLogoutClick(null);
		form(p, R.id.profileLoginLayout);
		assertFalse(p.getSharedPreferences("WestendPreferences", 0).getBoolean("userLoggedIn", true));
		form(profile(), R.id.profileLoginLayout);
	}

	@Test
	public void failedCallsEndInTheScreensFailureMessage() throws Exception {
		// Each step makes one command fail on the fake server and expects that screen's own
		// failure dialog. server().reset() between the steps lets the following login and edit go
		// through.
		AppRunner.server().failPath("cmd=Login");
		login(profile(), "teszt", "teszt123");
		waitDialog("A válasz feldolgozása sikertelen!");

		AppRunner.server().reset();
		ProfileActivity p = loggedIn();
		AppRunner.server().failPath("cmd=DataModification");
		p.profileEditClick(null);
		waitDialog("Válasz feldolgozása sikertelen!");

		AppRunner.server().reset();
		AppRunner.server().failPath("cmd=uploadImage");
		pickImage(p);
		p.profileEditClick(null);
		waitDialog("Hiba a kép rögzítésekor:");
	}

	// ------------------------------------------------------------------ helpers

	private static ProfileActivity profile() {
		AppRunner.server();
		return Robolectric.buildActivity(ProfileActivity.class).setup().get();
	}

	private static void login(ProfileActivity p, String nick, String pass) {
		type(p, R.id.profileLoginName, nick);
		type(p, R.id.profileLoginPass, pass);
		click(p, R.id.profileLoginButton);
	}

	static ProfileActivity loggedIn() {
		ProfileActivity p = profile();
		login(p, "teszt", "teszt123");
		form(p, R.id.profileEditLayout);
		return p;
	}

	/** waits until the screen shows the fragment of this root id */
	private static void form(ProfileActivity p, int id) {
		AppRunner.waitFor(() -> p.findViewById(id) != null);
	}

	private static String pref(Activity a, String key) {
		return a.getSharedPreferences("WestendPreferences", 0).getString(key, null);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		AppRunner.waitFor(() -> true);
	}

	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** the alert dialog whose title or message holds the text, once shown; dismissed, so the next wait sees a new one */
	static AlertDialog waitDialog(String text) {
		// A one-element array lets the lambda keep the dialog it matched. Title and message are
		// joined with a bar, so the text may come from either of them.
		AlertDialog[] d = new AlertDialog[1];
		AppRunner.waitFor(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing()
				&& (shadowOf(d[0]).getTitle() + "|" + shadowOf(d[0]).getMessage()).contains(text));
		d[0].dismiss();
		return d[0];
	}

	private static void chooseGenderAndDate(ProfileActivity p) {
		click(p, R.id.profileRegisterGender);
		// Item 1 of the gender list is picked. The year field then opens the date picker fragment
		// tagged datePicker, whose dialog is set and confirmed with its positive button.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(p, R.id.profileRegisterYear);
		DatePickerDialog d = (DatePickerDialog) ((DialogFragment) p.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
		d.updateDate(1990, 4, 15);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.waitFor(() -> true);
	}

	/** the gallery's part: a picture and its content row (DATA = its path), handed back to the picker's caller */
	private static void pickImage(ProfileActivity p) throws Exception {
		pickImage(p, true);
	}

	/** a file the gallery lists that is no picture when !picture */
	private static void pickImage(ProfileActivity p, boolean picture) throws Exception {
		// The file goes in the cache dir. When picture is set it holds a 900×600 PNG; otherwise it
		// holds text bytes that decode to no image.
		File f = new File(p.getCacheDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			if (picture)
				Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			else
				out.write("nem kép".getBytes("UTF-8"));
		}
		Uri uri = Uri.parse("content://gallery/images/7");
		// The cursor registered for the gallery URI answers every column with the file's path, so
		// the screen resolves the picked URI to this file.
		shadowOf(p.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String c) { return 0; }
			public String getString(int i) { return f.getPath(); }
			public void close() { }
		});
		// onTakePhoto must start an ACTION_PICK intent. Its result is then delivered as RESULT_OK
		// with the URI as data, the way the gallery would answer.
		p.onTakePhoto(null);
		Intent pick = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}
}
