package hu.renrivik.westend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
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
		start.findViewById(R.id.menu_profil).performClick();
		ProfileActivity p = AppRunner.open(AppRunner.nextStarted(start));
		assertNotNull(p.findViewById(R.id.profileLoginLayout));

		prefs(p).edit().putBoolean("userLoggedIn", true).putString("userNick", "teszt").putString("userFirstName", "Elek")
				.putString("userInterest", "divat,szorakozas").commit();
		p = profile();
		assertNotNull(p.findViewById(R.id.profileEditLayout));
		assertEquals("teszt", text(p, R.id.profileEditUser));
		assertEquals("Elek", text(p, R.id.profileEditFirstName));
		assertTrue(((CheckBox) p.findViewById(R.id.profileEditFashion)).isChecked());
		assertFalse(((CheckBox) p.findViewById(R.id.profileEditBeauty)).isChecked());
	}

	@Test
	public void loginRefusesEmptyAndWrongDataAndStoresTheRightUser() {
		ProfileActivity p = profile();
		click(p, R.id.profileLoginButton);
		waitDialog("Adja meg a belépési adatokat!");

		type(p, R.id.profileLoginName, "teszt");
		type(p, R.id.profileLoginPass, "rossz");
		click(p, R.id.profileLoginButton);
		waitDialog("Sikertelen bejelentkezés!");
		assertNotNull(p.findViewById(R.id.profileLoginLayout));

		type(p, R.id.profileLoginPass, "teszt123");
		click(p, R.id.profileLoginButton);
		AppRunner.waitFor(() -> p.findViewById(R.id.profileEditLayout) != null);
		assertEquals("1", prefs(p).getString("userId", null));
		assertEquals("teszt@example.hu", text(p, R.id.profileEditMail));
	}

	@Test
	public void facebookSignInLogsInAKnownUser() {
		System.setProperty("westend.facebook.user", "100001;Anna;Közösségi;anna@example.hu");
		ProfileActivity p = profile();
		click(p, R.id.face_login_button);
		AppRunner.waitFor(() -> p.findViewById(R.id.profileEditLayout) != null);
		assertEquals("2", prefs(p).getString("userId", null));
		assertEquals("1", prefs(p).getString("comUserType", null));
	}

	@Test
	public void facebookSignInOfAnUnknownUserRegistersThem() {
		System.setProperty("westend.facebook.user", "555;Ödön;Új;odon@example.hu");
		ProfileActivity p = profile();
		click(p, R.id.face_login_button);
		AppRunner.waitFor(() -> p.findViewById(R.id.profileRegisterLayout) != null);
		assertEquals("Ödön", text(p, R.id.profileRegisterFirstName));
		assertEquals("odon@example.hu", text(p, R.id.profileRegisterMail));

		chooseGenderAndDate(p);
		p.profileRegisterClick(null);
		AppRunner.waitFor(() -> p.findViewById(R.id.profileEditLayout) != null);
		Map<String, String> u = AppRunner.server().user("odon@example.hu");
		assertEquals("555", u.get("comId"));
		assertEquals(u.get("id"), prefs(p).getString("userId", null));
	}

	@Test
	public void googleSignInOfAnUnknownUserRegistersThemWithTheirPicture() {
		String img = AppRunner.server().baseUrl() + "img/g9.png?w=400&h=300";
		System.setProperty("westend.gplus.user", "200009;Géza;Plusz;geza@example.hu;" + img);
		ProfileActivity p = profile();
		click(p, R.id.sign_in_button);
		AppRunner.waitFor(() -> p.findViewById(R.id.profileRegisterLayout) != null && p.mPictureSelected);
		assertEquals("Plusz", text(p, R.id.profileRegisterSecondName));
		assertEquals("geza@example.hu", text(p, R.id.profileRegisterMail));

		chooseGenderAndDate(p);
		p.profileRegisterClick(null);
		AppRunner.waitFor(() -> p.findViewById(R.id.profileEditLayout) != null);
		String id = AppRunner.server().user("geza@example.hu").get("id");
		assertEquals(id, prefs(p).getString("userId", null));
		assertEquals(id, AppRunner.server().uploads().get(0).get("userId"));
	}

	@Test
	public void registrationChecksTheFormAndShowsTheServersAnswer() throws Exception {
		ProfileActivity p = profile();
		click(p, R.id.profileLoginRegisterButton);
		p.profileRegisterClick(null);
		waitDialog("Adja meg a regisztrációs adatokat!");

		chooseGenderAndDate(p);
		assertEquals("Férfi", text(p, R.id.profileRegisterGender));
		assertEquals("2", text(p, R.id.profileRegisterHiddenGender));
		assertEquals("1990", text(p, R.id.profileRegisterYear));
		assertEquals("15", text(p, R.id.profileRegisterDay));
		assertFalse(text(p, R.id.profileRegisterHiddenDate).isEmpty());
		type(p, R.id.profileRegisterFirstName, "Ida");
		type(p, R.id.profileRegisterSecondName, "Új");
		type(p, R.id.profileRegisterMail, "teszt@example.hu");
		type(p, R.id.profileRegisterUser, "teszt");
		type(p, R.id.profileRegisterPass, "jelszo1");
		type(p, R.id.profileRegisterPass2, "jelszo2");
		String[][] tries = { { null, "Nem egyezik meg a két jelszó!" }, { "jelszo1", "Ez a felhasználónév már foglalt!" },
				{ "ida", "Ez az email cím már foglalt!" } };
		for (String[] t : tries) {
			if (t[0] != null)
				type(p, t[0].equals("ida") ? R.id.profileRegisterUser : R.id.profileRegisterPass2, t[0]);
			p.profileRegisterClick(null);
			waitDialog(t[1]);
		}

		type(p, R.id.profileRegisterMail, "ida@example.hu");
		pickImage(p);
		p.profileRegisterClick(null);
		waitDialog("Sikeres regisztráció!");
		AppRunner.waitFor(() -> p.findViewById(R.id.profileLoginLayout) != null);
		String id = AppRunner.server().user("ida").get("id");
		assertEquals(id, AppRunner.server().uploads().get(0).get("userId"));
	}

	@Test
	public void editSendsTheChangesAndTheNewPictureThenClosesTheWaitDialog() throws Exception {
		ProfileActivity p = loggedIn();
		type(p, R.id.profileEditFirstName, "Elemér");
		click(p, R.id.profileEditBeauty);
		pickImage(p);
		p.profileEditClick(null);
		waitDialog("Sikeres módosítás!");
		assertEquals("Elemér", AppRunner.server().user("teszt").get("firstName"));
		assertEquals("divat,szepseg,szorakozas", prefs(p).getString("userInterest", null));
		assertEquals(AppRunner.server().uploads().get(0).get("url"), prefs(p).getString("userImageUrl", null));
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());
	}

	@Test
	public void aPickedPictureIsScaledSavedAndShown() throws Exception {
		ProfileActivity p = loggedIn();
		pickImage(p);
		File saved = new File(p.mImagePath);
		assertTrue(saved.getParent().endsWith("Pictures/WestEndPictures") && saved.length() > 0);
		Bitmap shown = ((BitmapDrawable) ((ImageView) p.findViewById(R.id.profileImage)).getDrawable()).getBitmap();
		assertTrue(shown.getWidth() <= 289 && shown.getHeight() <= 289 && shown.getWidth() > 100);
	}

	@Test
	public void logoutClearsTheLoginAndShowsTheLoginForm() {
		ProfileActivity p = loggedIn();
		p.profileEditLogoutClick(null);
		AppRunner.waitFor(() -> p.findViewById(R.id.profileLoginLayout) != null);
		assertFalse(prefs(p).getBoolean("userLoggedIn", true));
		assertNotNull(profile().findViewById(R.id.profileLoginLayout));
	}

	@Test
	public void failedCallsEndInTheScreensFailureMessage() throws Exception {
		AppRunner.server().failPath("cmd=Login");
		ProfileActivity p = profile();
		type(p, R.id.profileLoginName, "teszt");
		type(p, R.id.profileLoginPass, "teszt123");
		click(p, R.id.profileLoginButton);
		waitDialog("A válasz feldolgozása sikertelen!");

		AppRunner.server().reset();
		p = loggedIn();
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

	static ProfileActivity loggedIn() {
		ProfileActivity p = profile();
		type(p, R.id.profileLoginName, "teszt");
		type(p, R.id.profileLoginPass, "teszt123");
		click(p, R.id.profileLoginButton);
		AppRunner.waitFor(() -> p.findViewById(R.id.profileEditLayout) != null);
		return p;
	}

	static SharedPreferences prefs(Activity a) {
		return a.getSharedPreferences("WestendPreferences", 0);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		AppRunner.waitFor(() -> true);
	}

	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** title and message of the latest alert dialog */
	static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? "" : shadowOf(d).getTitle() + "" + (shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage());
	}

	static void waitDialog(String text) {
		AppRunner.waitFor(() -> message().contains(text) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	private static void chooseGenderAndDate(ProfileActivity p) {
		click(p, R.id.profileRegisterGender);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(p, R.id.profileRegisterYear);
		DatePickerDialog d = (DatePickerDialog) ((DialogFragment) p.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
		d.updateDate(1990, 4, 15);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.waitFor(() -> true);
	}

	/** the gallery's part: a picture and its MediaStore row, handed back to the picker's caller */
	static void pickImage(ProfileActivity p) throws Exception {
		File f = new File(p.getCacheDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri uri = Uri.parse("content://gallery/images/7");
		shadowOf(p.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String c) { return 0; }
			public String getString(int i) { return f.getPath(); }
			public void close() { }
		});
		p.onTakePhoto(null);
		Intent pick = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}
}
