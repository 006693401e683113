/*
 * Runs the profile screen. At start it shows a login fragment or an edit fragment, chosen by a
 * flag saved in the WestendPreferences SharedPreferences, and then handles the buttons of the
 * login, registration and edit forms. Each action builds a GET query from the form fields, fetches
 * it on an AsyncTask into mResult, and parses the JSON reply on the UI thread in a matching
 * process method. Facebook session callbacks and PlusClient connections set GlobalVars.comUserId
 * and comUserType, then call profileCommunityLoginCall. That call logs in on status 100, or
 * otherwise opens registration and fetches the social profile picture. A registration or edit that
 * has a chosen picture continues into httpPostImage and processResponse. The shared ProgressDialog
 * pd is shown by each click and dismissed on every result path.
 */
package hu.renrivik.westend;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;

import hu.renrivik.common.task.ImageFetcher;
import hu.renrivik.dh5.Dh5Pack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renrivik.common.net.Connectivity;

/*
 * Profile activity with fragments
 * fragments: login, register, edit, logout
 */
public class ProfileActivity extends TabFragmentActivitySample implements
View.OnClickListener,
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener{

	/**
	 * Holds the most recently created instance of this activity. It is assigned in onCreate and is
	 * not cleared anywhere in this class.
	 */
	public static Context SELF;
		
	/**
	 * Becomes true only after setPic has scaled and saved a picture. processRegisterResult and
	 * processEditResult read it to decide whether an image upload must follow the data request.
	 */
	Boolean mPictureSelected = false;
	/**
	 * Set to true by processRegisterResult just before it starts an upload, so processResponse
	 * knows it is finishing a registration and not an edit. processResponse copies it and resets
	 * it to false.
	 */
	Boolean mNextLogin = false;
	/**
	 * Written by the background picture download in processCommunityLoginResult and read in that
	 * task's onPostExecute. If the download gives null, setPic is never reached and the catch
	 * there clears mPictureSelected.
	 */
	private File communityImage;

	/* Xml elements, networks, images */
	ProgressDialog pd;
	/**
	 * Raw reply body shared between each doInBackground and its process method. Every task sets it
	 * to null before fetching, so a failed fetch makes the parser see an empty string and take the
	 * JSONException branch.
	 */
	String mResult;
	/**
	 * Path of the scaled JPEG copy that httpPostImage uploads. It stays null until a picture is
	 * picked or a community picture is fetched, and httpPostImage refuses to upload while it is
	 * null.
	 */
	String mImagePath;
	/**
	 * Id that the upload sends as the userId part. It comes from a login or registration reply, or
	 * from the stored userId preference when the profile is edited.
	 */
	String mUserId;
	/**
	 * Each request appends "cmd=..." directly to this value, so it must already end where query
	 * parameters begin.
	 */
	String mBaseUrl = GlobalVars.BASEURLV2;
	/**
	 * Static so the background picture tasks can reach it. It is looked up again in onResume so
	 * that it refers to the view in the current layout.
	 */
	static ImageView mImageView;

	//Facebook
	private UiLifecycleHelper uiHelper;

	//Google
	Boolean faceManualLogin = false;
	/**
	 * Set by onClick and consumed in onConnected. Only a connection that the user started through
	 * the button leads to a community login. faceManualLogin does the same job for Facebook: it is
	 * set when a session enters OPENING.
	 */
	Boolean gplusManualLogin = false;
	/**
	 * Last PlusClient connection failure. While it is non-null, onClick starts its resolution
	 * instead of calling connect directly.
	 */
	private ConnectionResult mConnectionResult;
	private PlusClient mPlusClient;
	/**
	 * Request code used to recognise the result of the Google error resolution in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 500513;

	/**
	 * Picks the first fragment from the stored login flag, restores the community identity into
	 * GlobalVars, and wires up the Google and Facebook helpers. Every lifecycle method below
	 * forwards its call to uiHelper.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keep that view
		SELF = this;

		// Progress dialog
		pd = new ProgressDialog(this);

		// GOOGLE
		mPlusClient = new PlusClient.Builder(this, this, this)
		.setScopes("https://www.googleapis.com/auth/plus.login", 
				"https://www.googleapis.com/auth/plus.profile.emails.read")
				.setActions("http://schemas.google.com/AddActivity", "http://schemas.google.com/ListenActivity")
				.build();


		//FACEBOOK
		uiHelper = new UiLifecycleHelper(this, callback);
		// The Facebook helper must receive this call, and the matching onResume, onPause,
		// onSaveInstanceState, onDestroy and onActivityResult calls, for the session callback to
		// fire.
		uiHelper.onCreate(savedInstanceState);


		// The login layout id is the default. It is replaced by the edit layout id only when
		// userLoggedIn was stored as true.
		int fragmentId = R.id.profileLoginLayout;
		// Check if applikation is logged in
		SharedPreferences settings = getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE);
		Boolean loggedIn = settings.getBoolean("userLoggedIn", false);
		if(loggedIn) {
			fragmentId = R.id.profileEditLayout;
		}
		// comUserType "0" marks a site account. The Facebook path sets "1" and the Google path
		// sets "2", and later code treats any other non-null value as a community login.
		GlobalVars.comUserId = settings.getString("comUserId", null);
		GlobalVars.comUserType = settings.getString("comUserType", "0");

		// choose fragment
		setContentView(R.layout.activity_profile);
		// When the activity is recreated, the fragment manager restores the fragment it already
		// had. Returning here keeps a second fragment from being added on top of it.
		if (findViewById(R.id.profile_container) != null) {
			if (savedInstanceState != null) {
				return;
			}
			Fragment currentFragment;
			switch (fragmentId) {
			// Showing the login form means nobody is logged in, so any open Facebook session and
			// any Google default account are dropped first. This keeps a stale social login from
			// triggering a community login later.
			case R.id.profileLoginLayout:
				//logout from others
				if (Session.getActiveSession() != null) {
					Session.getActiveSession().closeAndClearTokenInformation();
				}
				Session.setActiveSession(null);
				if(mPlusClient.isConnected()) {
					mPlusClient.clearDefaultAccount();
				}

				// Resetting the type to "0" makes registration ask for nick and password again.
				GlobalVars.comUserType = "0";
				currentFragment = new ProfileLoginFragment();
				break;
			case R.id.profileEditLayout:
				currentFragment = new ProfileEditFragment();
				break;
			case R.id.profileRegisterLayout:
				currentFragment = new ProfileRegisterFragment();
				break;
			default:
				//logout from others
				if (Session.getActiveSession() != null) {
					Session.getActiveSession().closeAndClearTokenInformation();
				}
				Session.setActiveSession(null);
				if(mPlusClient.isConnected()) {
					mPlusClient.clearDefaultAccount();
				}

				GlobalVars.comUserType = "0";
				currentFragment = new ProfileLoginFragment();
				break;
			}
			// Add the fragment into activity layout
			getSupportFragmentManager().beginTransaction().add(R.id.profile_container, currentFragment).commit();

			// The image view is part of the content layout, so it can be looked up here, after
			// setContentView.
			mImageView = (ImageView)this.findViewById(R.id.profileImage);
		}
		// Enable hiding keyboard on touch events
		ScrollView topView = (ScrollView) findViewById(R.id.profile_container);
		// Any touch on the scroll view hides the soft keyboard. Returning false leaves the event
		// unconsumed, so scrolling and the child views still receive it.
		topView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(
							INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		// Records the profile tab as the selected one in GlobalVars before the base class resumes.
		GlobalVars.selectedTab = R.id.menu_profil;
		super.onResume();
		mImageView = (ImageView)this.findViewById(R.id.profileImage);

		//FACEBOOK
		uiHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The Facebook helper stores its pending state in the same bundle the activity saves.
		super.onSaveInstanceState(outState);

		//FACEBOOK
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * 
	 * Facebook 
	 * 
	 */


	// facebook session callback
	private Session.StatusCallback callback = new Session.StatusCallback() {
		// Every Facebook session state change arrives here and is handled in onSessionStateChange.
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	// facebook dialog callback
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		// Callback for Facebook dialogs. Both outcomes are only logged.
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			Log.d("Facebook", String.format("Error: %s", error.toString()));
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			Log.d("Facebook", "Success!");
		}
	};

	//facebook session status change 
	private void onSessionStateChange(final Session session, SessionState state, Exception exception) {

		// The checks are separate if statements, not else-if. A state such as OPENED_TOKEN_UPDATED
		// can therefore also reach the isOpened branch below.
		if( state == SessionState.OPENED_TOKEN_UPDATED){
			Log.i("FACEBOOK", "Logged... OPENED_TOKEN_UPDATED");
		}
		if( state == SessionState.CREATED_TOKEN_LOADED){
			Log.i("FACEBOOK", "Logged... CREATED_TOKEN_LOADED");
		}
		// A closed session logs the app out. The flag is cleared, the type is reset to "0" and the
		// login form is shown, while comUserId and the other stored user fields are left as they
		// are.
		if( state.isClosed()){
			Log.i("FACEBOOK", "Logged out...");

			SharedPreferences settings = getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putBoolean("userLoggedIn", false);
			prefEditor.commit();
			GlobalVars.comUserType = "0";


			getSupportFragmentManager().beginTransaction().replace(R.id.profile_container, new ProfileLoginFragment()).commit();
		}
		// OPENING marks this session as one the user is opening interactively. The Graph callback
		// below then runs the community login once.
		if( state == SessionState.OPENING){
			faceManualLogin = true;
			Log.i("FACEBOOK", "Logged opening...");

		}
		// The me-request runs asynchronously and its callback arrives on the UI thread. A non-null
		// user sets comUserId to the Facebook id and the type to "1". A null user clears both to
		// null.
		if(state.isOpened()){
			Log.i("FACEBOOK", "Logged in...");

			//Facebook User
			Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					GlobalVars.faceUser = user;
					if(GlobalVars.faceUser != null) {
						GlobalVars.comUserId = GlobalVars.faceUser.getId();
						GlobalVars.comUserType = "1";


						// The flag is cleared before profileCommunityLoginCall runs, so later
						// OPENED callbacks for the same session do not log in a second time.
						if(faceManualLogin) {
							faceManualLogin = false;
							Log.i("FACEBOOK", "Logged executing westend communityLogin...");
							profileCommunityLoginCall();
						}
					}else {
						GlobalVars.comUserId = null;
						GlobalVars.comUserType = null;
					}
				}
			}).executeAsync();

		}
	}


	/**
	 * 
	 * Facebook and Google community call and fragment interchange
	 * 
	 */

	//HTTP call for community login
	public void profileCommunityLoginCall() {

		// Logs in to the site with the social identity held in GlobalVars. A result of zero or
		// less from Connectivity.isConnected means no network. In that case only the Facebook
		// session is closed, and the Google connection is left alone.
		if (Connectivity.isConnected(this) <= 0){
			// There are no active networks.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("A bel\u00e9p\u00e9shez internetkapcsolat sz\u00fcks\u00e9ges!")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
				}
			})
			.setTitle("Hiba kapcsol\u00f3d\u00e1skor:")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.create()
			.show();

			// facebook logout
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().closeAndClearTokenInformation();
			}
			Session.setActiveSession(null);

		} else {

			// async accessing to comm login
			AsyncTask<Void, Integer, Void> mLoginData = new AsyncTask<Void, Integer, Void>(){
				@Override 
				protected void onPreExecute(){
				}

				@Override
				protected Void doInBackground(Void... params) {

					Thread.currentThread().setName("AsyncTask: get comm login");

					// Build link with parameters
					String loginUrl = mBaseUrl + "cmd=communityLogin&id=" + GlobalVars.comUserId + "&type=" + GlobalVars.comUserType;

					// Query and get results
					mResult = null;
					// An IOException leaves mResult null, and processCommunityLoginResult then
					// reports a parse failure.
					try {
						mResult = Connectivity.downloadUrl(loginUrl);
					} catch (IOException e) {
						e.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void dummy){
					processCommunityLoginResult();
				}
			};
			mLoginData.execute();
		}
	}

	// Process reached JSON results
	private void processCommunityLoginResult() {

		// new JSONObject("") throws, so a null reply goes straight to the catch block. A status of
		// 100 is a successful login. Any other status is taken to mean the social account is not
		// yet registered.
		try {
			JSONObject mJResult  = new JSONObject(mResult == null ? "" : mResult);
			if(mJResult.getInt("status") == 100) {
				//login was successful
				JSONObject mUser = mJResult.getJSONObject("user");

				// All values go into one editor and are committed only at the end. If a key is
				// missing, getString throws, none of these values are saved, and the parse-failure
				// alert is shown instead.
				SharedPreferences settings = getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = settings.edit();

				prefEditor.putBoolean("userLoggedIn", true);
				prefEditor.putString("userId", mUser.getString("id"));
				prefEditor.putString("userNick", mUser.getString("nick"));
				prefEditor.putString("userFirstName", mUser.getString("firstName"));
				prefEditor.putString("userLastName", mUser.getString("lastName"));
				prefEditor.putString("userEmail", mUser.getString("email"));
				prefEditor.putString("userDateOfBirth", mUser.getString("dateOfBirth"));
				prefEditor.putString("userIsSubscribedToNewsletter", mUser.getString("isSubscribedToNewsletter"));
				prefEditor.putString("comUserId", GlobalVars.comUserId);
				prefEditor.putString("comUserType", GlobalVars.comUserType);
				prefEditor.putString("userImageUrl", mUser.getString("imageUrl"));

				mUserId = mUser.getString("id");

				// The raw text of "interest" is tested first. When it is non-blank, it is read as
				// an array of objects and their ids are joined with commas:
				// [{"id":"3"},{"id":"7"}] becomes "3,7". A blank value stores an empty string.
				String interest = "";
				if(mUser.getString("interest").trim().length() > 0) {
					JSONArray interestArray = mUser.getJSONArray("interest");
					Boolean other = false;
					for(int i = 0; i < interestArray.length(); i++) {
						JSONObject row = interestArray.getJSONObject(i);
						interest += (other ? "," : "" ) + row.getString("id");
						other = true;
					}
				}
				prefEditor.putString("userInterest", interest);

				prefEditor.commit();

				// with user login, fragment change to user profile
				getSupportFragmentManager().beginTransaction().replace(R.id.profile_container, new ProfileEditFragment()).commit();
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			} else {
				//user non exist, registration
				Log.i("FACEBOOK", "Logged executing westend community reg...");
				// The user goes to the registration form. Because comUserType is not "0",
				// profileRegisterClick will not demand a nick or password.
				getSupportFragmentManager().beginTransaction().replace(R.id.profile_container, new ProfileRegisterFragment()).commit();
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}

				// community user is logged in, so it has picture
				if(GlobalVars.comUserType != null && !GlobalVars.comUserType.equals("0")) {
					try {

						// doInBackground first creates a new target path. Type "1" then fetches
						// the large Facebook Graph picture for comUserId, and any other type uses
						// the image URL of GlobalVars.gplusUser. The downloaded file is kept in
						// communityImage.
						AsyncTask<Void, Integer, Void> mFaceImage = new AsyncTask<Void, Integer, Void>(){

							@Override
							protected Void doInBackground(Void... params) {

								Uri smallImage = ProfileActivity.this.getOutputMediaFileUri(ProfileActivity.MEDIA_TYPE_IMAGE);
								mImagePath = smallImage.getPath();

								if(GlobalVars.comUserType.equals("1")) {
									communityImage = ImageFetcher.downloadBitmap(ProfileActivity.this, "http://graph.facebook.com/" + GlobalVars.comUserId + "/picture?type=large", "profils");
								} else {
									communityImage = ImageFetcher.downloadBitmap(ProfileActivity.this, GlobalVars.gplusUser.getImage().getUrl(), "profils");									
								}

								return null;
							} 

							// Runs on the UI thread, where the image view can be changed. Any
							// exception, such as a null communityImage, clears mPictureSelected so
							// that no upload is attempted.
							@Override
							protected void onPostExecute(Void dummy){

								try {
									Log.i("facebook", "Logged .. pic" + communityImage.getAbsolutePath());
									mPictureSelected = setPic(communityImage.getAbsolutePath(), mImageView, mImagePath);
									mImageView.postInvalidate();
								} catch(Exception e) {
									e.printStackTrace();

									mPictureSelected = false;

								}
							}
						};
						mFaceImage.execute();

					}catch(Exception e) {
						e.printStackTrace();
					}

				}

			}
		} catch (JSONException e) {

			// An unreadable reply logs the user out of both networks. The PlusClient reconnects
			// after its default account is cleared, so the next connection asks for an account
			// again.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("A v\u00e1lasz feldolgoz\u00e1sa sikertelen!")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
				}
			})
			.setTitle("Hiba bel\u00e9p\u00e9skor:")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.create()
			.show();

			// logout from others
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().closeAndClearTokenInformation();
			}
			Session.setActiveSession(null);
			if(mPlusClient.isConnected()) {
				mPlusClient.clearDefaultAccount();
				mPlusClient.connect();
			}
		}

	}

	/**
	 * 
	 * Login call and fragment interchange
	 * 
	 */
	//button click handler
	public void profileLoginClick(View item) {

		// The handler is shared by the login form's buttons and dispatches on the id of the
		// clicked view.
		Boolean error = false;

		switch (item.getId()) {
		case R.id.profileLoginButton:

			// pd is created in onCreate, so the null check passes. A new dialog is shown only when
			// none is showing, and pd is replaced by the instance that ProgressDialog.show
			// returns.
			if (pd != null && !pd.isShowing()) {
				pd = ProgressDialog.show(this, "", "K\u00e9rem v\u00e1rjon", false);
			}

			EditText userEdit = (EditText) findViewById(R.id.profileLoginName);
			String mUser = userEdit.getText().toString();

			EditText passEdit = (EditText) findViewById(R.id.profileLoginPass);
			String mPass = passEdit.getText().toString();

			// Empty fields show an alert and set error. The flag then stops both the request and
			// the no-network alert below, so only one alert appears.
			if (mUser.length() < 1 || mPass.length() < 1) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Adja meg a bel\u00e9p\u00e9si adatokat!")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				})
				.setTitle("Hi\u00e1nyos adatok:")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.create()
				.show();
				error = true;
			}
			// The request runs only when the device is online and the form is complete.
			if ((Connectivity.isConnected(this) > 0) && !error){

				// async accessing to login
				AsyncTask<Void, Integer, Void> mLoginData = new AsyncTask<Void, Integer, Void>(){
					@Override 
					protected void onPreExecute(){
					}

					@Override
					protected Void doInBackground(Void... params) {

						Thread.currentThread().setName("AsyncTask: get login");

						// Build link with parameters
						EditText userEdit = (EditText) findViewById(R.id.profileLoginName);
						String mUser = "";
						try {
							mUser = URLEncoder.encode(userEdit.getText().toString(), "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}

						EditText passEdit = (EditText) findViewById(R.id.profileLoginPass);
						String mPass = passEdit.getText().toString();

						String loginUrl = mBaseUrl + "cmd=Login&nick=" + mUser + "&password=";
						try {
							loginUrl += URLEncoder.encode(mPass, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Query and get results
						mResult = null;
						try {
							mResult = Connectivity.downloadUrl(loginUrl);
						} catch (IOException e) {
							e.printStackTrace();
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void dummy){
						processLoginResult();
					}
				};
				mLoginData.execute();
			}
			else {   //without internet, error emssage
				// When error is set, the missing-data alert has already been shown. This branch
				// alerts only for the offline case.
				if (!error && Connectivity.isConnected(this) <= 0){
					// left the previous message, if there was any
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("A bel\u00e9p\u00e9shez internetkapcsolat sz\u00fcks\u00e9ges!")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
						}
					})
					.setTitle("Hiba kapcsol\u00f3d\u00e1skor:")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.create()
					.show();
				}
			}
			break;    
		// Switches straight to the registration form without contacting the server.
		case R.id.profileLoginRegisterButton: //switch to registration fragment
			getSupportFragmentManager().beginTransaction().replace(R.id.profile_container, new ProfileRegisterFragment()).commit();
			break;
		// Opens the password reset page in the browser.
		case R.id.profileLoginForgotten: //forgotten password, website call
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shopping-center.example/elfelejtett-jelszo"));
			startActivity(browserIntent);
			break;
		}
	}

	// Process reached JSON results
	private void processLoginResult() {

		// Works like processCommunityLoginResult for a site account. It forces comUserType to "0"
		// and does not store comUserId. Any status other than 100 shows a generic login failure
		// alert.
		try {
			JSONObject mJResult  = new JSONObject(mResult == null ? "" : mResult);
			if(mJResult.getInt("status") == 100) {
				//login was successful
				JSONObject mUser = mJResult.getJSONObject("user");

				SharedPreferences settings = getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = settings.edit();

				prefEditor.putBoolean("userLoggedIn", true);
				prefEditor.putString("userId", mUser.getString("id"));
				prefEditor.putString("userNick", mUser.getString("nick"));
				prefEditor.putString("userFirstName", mUser.getString("firstName"));
				prefEditor.putString("userLastName", mUser.getString("lastName"));
				prefEditor.putString("userEmail", mUser.getString("email"));
				prefEditor.putString("userDateOfBirth", mUser.getString("dateOfBirth"));
				prefEditor.putString("userIsSubscribedToNewsletter", mUser.getString("isSubscribedToNewsletter"));
				// login from website without community
				GlobalVars.comUserType = "0";
				prefEditor.putString("comUserType", GlobalVars.comUserType);
				prefEditor.putString("userImageUrl", mUser.getString("imageUrl"));

				mUserId = mUser.getString("id");
				String interest = "";
				if(mUser.getString("interest").trim().length() > 0) {
					JSONArray interestArray = mUser.getJSONArray("interest");
					Boolean other = false;
					for(int i = 0; i < interestArray.length(); i++) {
						JSONObject row = interestArray.getJSONObject(i);
						interest += (other ? "," : "" ) + row.getString("id");
						other = true;
					}
				}
				prefEditor.putString("userInterest", interest);

				prefEditor.commit();

				// with user login, fragment change to user profile
				getSupportFragmentManager().beginTransaction().replace(R.id.profile_container, new ProfileEditFragment()).commit();
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			} else {

				String message = "Sikertelen bejelentkez\u00e9s!";

				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				})
				.setTitle("Hiba bel\u00e9p\u00e9skor:")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.create()
				.show();
			}
		} catch (JSONException e) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("A v\u00e1lasz feldolgoz\u00e1sa sikertelen!")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
				}
			})
			.setTitle("Hiba bel\u00e9p\u00e9skor:")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.create()
			.show();
		}

	}

	/**
	 * 
	 * registration call and fragment interchange
	 * 
	 */
	//	button click handler
	public void profileRegisterClick(View item) {

		// Validates the registration form, sends it as a GET query, and passes the reply to
		// processRegisterResult.
		Boolean error = false;

		if (pd != null && !pd.isShowing()) {
			pd = ProgressDialog.show(this, "", "K\u00e9rem v\u00e1rjon", false);
		}

		// Get fileds data
		TextView gender = (TextView) findViewById(R.id.profileRegisterHiddenGender);

		EditText firstName = (EditText) findViewById(R.id.profileRegisterFirstName);
		EditText lastName = (EditText) findViewById(R.id.profileRegisterSecondName);
		EditText email = (EditText) findViewById(R.id.profileRegisterMail);
		EditText nick = (EditText) findViewById(R.id.profileRegisterUser);
		EditText password = (EditText) findViewById(R.id.profileRegisterPass);
		EditText confirmPassword = (EditText) findViewById(R.id.profileRegisterPass2);
		TextView dateOfBirth = (TextView) findViewById(R.id.profileRegisterHiddenDate);

		// Check fiels for nulls
		if (gender.getText().toString().length() < 1 
				|| firstName.getText().toString().length() < 1 || lastName.getText().toString().length() < 1
				|| email.getText().toString().length() < 1 
				|| (((nick.getText().toString().length() < 1 
				|| password.getText().toString().length() < 1 
				|| confirmPassword.getText().toString().length() < 1) 
				&& (GlobalVars.comUserType == null || GlobalVars.comUserType.equals("0"))))
				|| dateOfBirth.getText().toString().length() < 1) {
			// Reached when gender, either name, email or the birth date is empty. It is also
			// reached when nick, password or confirmation is empty for a site account (type null
			// or "0"). A community account with type "1" and an empty nick passes this check.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Adja meg a regisztr\u00e1ci\u00f3s adatokat!")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
				}
			})
			.setTitle("Hi\u00e1nyos adatok:")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.create()
			.show();
			error = true;
		}

		if ((Connectivity.isConnected(this) > 0) && !error){

			// async accessing to registration
			AsyncTask<Void, Integer, Void> mRegisterData = new AsyncTask<Void, Integer, Void>(){
				// Gender and birth date are appended without encoding. Both hidden fields are
				// filled by this class: gender with a list index plus one, and the date with a
				// whole count of seconds, so both hold only digits.
				@Override 
				protected void onPreExecute(){
				}

				@Override
				protected Void doInBackground(Void... params) {

					Thread.currentThread().setName("AsyncTask: Get registration");

					// Build reigistration link with parameters
					String registerUrl = mBaseUrl + "cmd=Registration";

					//building http get string
					try {
						// Gets the gender
						TextView gender = (TextView) findViewById(R.id.profileRegisterHiddenGender);
						registerUrl += "&gender=" + gender.getText().toString();


						// Gets the first name
						EditText firstName = (EditText) findViewById(R.id.profileRegisterFirstName);
						registerUrl += "&firstName=" + URLEncoder.encode(firstName.getText().toString(), "UTF-8");

						// Gets the second name
						EditText lastName = (EditText) findViewById(R.id.profileRegisterSecondName);
						registerUrl += "&lastName=" + URLEncoder.encode(lastName.getText().toString(), "UTF-8");

						// Gets the email address
						EditText email = (EditText) findViewById(R.id.profileRegisterMail);
						registerUrl += "&email=" + URLEncoder.encode(email.getText().toString(), "UTF-8");

						// Gets the user name
						EditText nick = (EditText) findViewById(R.id.profileRegisterUser);
						registerUrl += "&nick=" + URLEncoder.encode(nick.getText().toString(), "UTF-8");

						// Gets the password
						EditText password = (EditText) findViewById(R.id.profileRegisterPass);
						registerUrl += "&password=" + URLEncoder.encode(password.getText().toString(), "UTF-8");
						
						// Gets the confirm password
						EditText confirmPassword = (EditText) findViewById(R.id.profileRegisterPass2);
						registerUrl += "&confirmPassword=" + URLEncoder.encode(confirmPassword.getText().toString(), "UTF-8");
						
						// Gets the date of birth
						TextView dateOfBirth = (TextView) findViewById(R.id.profileRegisterHiddenDate);
						registerUrl += "&dateOfBirth=" + dateOfBirth.getText().toString();

						// Gets the newsletter request
						CheckBox isSubscribeToNewsletter = (CheckBox) findViewById(R.id.profileRegisterNews);
						// The newsletter choice is sent as "1" or "0".
						registerUrl += "&isSubscribeToNewsletter=" + (isSubscribeToNewsletter.isChecked() ? "1" : "0");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// Build interest string
					Boolean other = false;
					// The values of the fashion, beauty and fun string resources are joined in
					// that order, with a comma before every value after the first. With only
					// beauty and fun checked, the parameter is R.string.erdeklodesSzepseg, a
					// comma, then R.string.erdeklodesSzorakozas.
					registerUrl += "&interest=";
					CheckBox divat = (CheckBox) findViewById(R.id.profileRegisterFashion);
					if(divat.isChecked()) {
						registerUrl += getString(R.string.erdeklodesDivat);
						other = true;
					}
					CheckBox szepseg = (CheckBox) findViewById(R.id.profileRegisterBeauty);
					if(szepseg.isChecked()) {
						registerUrl += (other ? "," : "" ) + getString(R.string.erdeklodesSzepseg);
						other = true;
					}
					CheckBox szorakozas = (CheckBox) findViewById(R.id.profileRegisterFun);
					if(szorakozas.isChecked()) {
						registerUrl += (other ? "," : "" ) + getString(R.string.erdeklodesSzorakozas);
					}

					// Community login
					if(GlobalVars.comUserType != null && !GlobalVars.comUserType.equals("0")) {
						registerUrl += "&id=" + GlobalVars.comUserId;
						registerUrl += "&type=" + GlobalVars.comUserType;
					}

					// Query and get results
					mResult = null;
					try {
						mResult = Connectivity.downloadUrl(registerUrl);
					} catch (IOException e) {
						e.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void dummy){
					processRegisterResult();
				}
			};
			mRegisterData.execute();
		}
		else {   // No internet connection
			if (!error && Connectivity.isConnected(this) <= 0){
				// left the previous message, if there was any
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("A regisztr\u00e1ci\u00f3hoz internetkapcsolat sz\u00fcks\u00e9ges!")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				})
				.setTitle("Hiba kapcsol\u00f3d\u00e1skor:")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.create()
				.show();
			}
		}
	}

	// Process reached JSON results
	private void processRegisterResult() {

		// A status of 100 carries the new userId, which the image upload needs. With a picture
		// selected, the success dialog and the follow-up login are left to processResponse.
		try {
			JSONObject mJResult  = new JSONObject(mResult == null ? "" : mResult);
			int status = mJResult.getInt("status");
			if(status == 100) {

				//registration was successful
				mUserId = mJResult.getString("userId");

				// If there is profile image, than follows additional http post asynctask
				if(mPictureSelected) {
					mNextLogin = true;
					httpPostImage();    //login follows after the upload
				} else {
					mNextLogin = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
						}
					})
					.setTitle("Sikeres regisztr\u00e1ci\u00f3!")
					.setIcon(android.R.drawable.ic_dialog_info)
					.create()
					.show();
					// A social account is logged in at once through profileCommunityLoginCall. A
					// site account is sent to the login form to enter its new credentials.
					if(GlobalVars.comUserType != null && !GlobalVars.comUserType.equals("0")) {
						// if there was community login, it logs in with the community account
						profileCommunityLoginCall();
					} else {
						// switch to login fragment
						getSupportFragmentManager().beginTransaction().replace(R.id.profile_container, new ProfileLoginFragment()).commit();
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
					}


					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
				}
			} else {

				String message = "Sikertelen regisztr\u00e1ci\u00f3!";

				// Status codes 201 to 204 each have their own message. Any other failure status
				// keeps the generic registration failure message.
				switch (status) {
				case 201:
					message = "Nem egyezik meg a k\u00e9t jelsz\u00f3!";
					break;
				case 202:
					message = "Nincs minden k\u00f6telez\u0151 adat kit\u00f6ltve!";
					break;
				case 203:
					message = "Ez a felhaszn\u00e1l\u00f3n\u00e9v m\u00e1r foglalt!";
					break;
				case 204:
					message = "Ez az email c\u00edm m\u00e1r foglalt!";
					break;
				default:
					break;
				}

				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				})
				.setTitle("Hiba regisztr\u00e1l\u00e1skor:")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.create()
				.show();
			}
		} catch (JSONException e) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("V\u00e1lasz feldolgoz\u00e1sa sikertelen!")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
				}
			})
			.setTitle("Hiba bel\u00e9p\u00e9skor:")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.create()
			.show();
		}

	}

	// Datepicker
	public void showDatePickerDialog(View v) {
		// The date chosen in the picker lands in the registration form's hidden date field.
		DialogFragment newFragment = new DatePickerFragment();
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	// Gender chooser dialog
	public void showGenderChoserDialog(View v) {
		// The visible field shows the chosen label, and the hidden field stores the list index
		// plus one. The first entry is stored as "1", and that stored number is what registration
		// sends as gender.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Get the array of strings to display in the list.
		builder.setItems(R.array.nemek, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Update gender field
				EditText gender = (EditText) findViewById(R.id.profileRegisterGender);
				gender.setText(getResources().getStringArray(R.array.nemek)[which]);
				TextView hiddenGender = (TextView) findViewById(R.id.profileRegisterHiddenGender);
				hiddenGender.setText(String.valueOf(which + 1));
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();				
	}

	/**
	 * 
	 * Logout and modify call and fragment interchange
	 * 
	 */
	// logout button click handler
	public void profileEditLogoutClick(View item) {

		//no session, logout from applikation
		SharedPreferences settings = getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();

		prefEditor.putBoolean("userLoggedIn", false);
		prefEditor.commit();

		//Facebook logout
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
		// Clearing the default account and connecting again makes the next Google sign-in ask
		// which account to use.
		if(mPlusClient.isConnected()) {
			mPlusClient.clearDefaultAccount();
			mPlusClient.connect();
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.profile_container, new ProfileLoginFragment()).commit();
	}

	public void profileEditWishlistClick(View item) {
		startActivity(new Intent(this, WishlistActivity.class));
	}

	/**
	 * Validates the edit form, sends the changes, and passes the reply to processEditResult.
	 */
	public void profileEditClick(View item) {

		Boolean error = false;

		if (pd != null && !pd.isShowing()) {
			pd = ProgressDialog.show(this, "", "K\u00e9rem v\u00e1rjon", false);
		}

		// Get field data
		EditText firstName = (EditText) findViewById(R.id.profileEditFirstName);
		EditText lastName = (EditText) findViewById(R.id.profileEditSecondName);
		EditText email = (EditText) findViewById(R.id.profileEditMail);

		// Checks if field is empty
		if (firstName.getText().toString().length() < 1 || lastName.getText().toString().length() < 1
				|| email.getText().toString().length() < 1) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Adja meg az \u00fcresen hagyott adatokat!")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
				}
			})
			.setTitle("Hi\u00e1nyos adatok:")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.create()
			.show();
			error = true;
		}

		// Runs only when the device is offline and the form is complete. After a validation error,
		// neither the offline alert nor the request runs.
		if ((Connectivity.isConnected(this) <= 0) && !error) {
			// no internet connection
			if (Connectivity.isConnected(this) <= 0){
				// Clean previous errors
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}

				// Show error message
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Az adatok szerkeszt\u00e9s\u00e9hez internetkapcsolat sz\u00fcks\u00e9ges!")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				})
				.setTitle("Hiba kapcsol\u00f3d\u00e1skor:")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.create()
				.show();
			}
		}
		else if (!error) {
			// async accessing user data modify
			AsyncTask<Void, Integer, Void> mEditData = new AsyncTask<Void, Integer, Void>(){
				@Override 
				protected void onPreExecute(){
				}

				@Override
				protected Void doInBackground(Void... params) {

					Thread.currentThread().setName("AsyncTask: Get edit profile");

					// Build modification link with parameters
					String modifyUrl = mBaseUrl + "cmd=DataModification";

					//building http get string
					try {
						// The id comes from the saved userId preference and defaults to an empty
						// string. It is also stored in mUserId for a possible image upload.
						SharedPreferences settings = getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE);
						mUserId = settings.getString("userId", ""); 
						modifyUrl += "&id=" + mUserId;

						// Gets first name
						EditText firstName = (EditText) findViewById(R.id.profileEditFirstName);
						modifyUrl += "&firstName=" + URLEncoder.encode(firstName.getText().toString(), "UTF-8");

						// Gets second name
						EditText lastName = (EditText) findViewById(R.id.profileEditSecondName);
						modifyUrl += "&lastName=" + URLEncoder.encode(lastName.getText().toString(), "UTF-8");

						// Gets email address
						EditText email = (EditText) findViewById(R.id.profileEditMail);
						modifyUrl += "&email=" + URLEncoder.encode(email.getText().toString(), "UTF-8");

						// Get password
						EditText password = (EditText) findViewById(R.id.profileEditPass);
						// The password and its confirmation are sent only when typed. Blank fields
						// leave both parameters out of the request.
						if(password.getText().length() > 0) {
							modifyUrl += "&password=" + URLEncoder.encode(password.getText().toString(), "UTF-8");
						}
						
						// Get password confirmation
						EditText confirmPassword = (EditText) findViewById(R.id.profileEditPass2);
						if(confirmPassword.getText().length() > 0) {
						modifyUrl += "&confirmPassword=" + URLEncoder.encode(confirmPassword.getText().toString(), "UTF-8");
						}
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}

					// builds the intrest string
					Boolean other = false;
					modifyUrl += "&interest=";
					CheckBox divat = (CheckBox) findViewById(R.id.profileEditFashion);
					if(divat.isChecked()) {
						modifyUrl += getString(R.string.erdeklodesDivat);
						other = true;
					}
					CheckBox szepseg = (CheckBox) findViewById(R.id.profileEditBeauty);
					if(szepseg.isChecked()) {
						modifyUrl += (other ? "," : "" ) + getString(R.string.erdeklodesSzepseg);
						other = true;
					}
					CheckBox szorakozas = (CheckBox) findViewById(R.id.profileEditFun);
					if(szorakozas.isChecked()) {
						modifyUrl += (other ? "," : "" ) + getString(R.string.erdeklodesSzorakozas);
					}

					// Query and get results
					mResult = null;
					try {
						mResult = Connectivity.downloadUrl(modifyUrl);
					} catch (IOException e) {
						e.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void dummy){
					processEditResult();
				}
			};
			mEditData.execute();
		}
	}

	// Process reached JSON results
	private void processEditResult() {

		try {
			// A status of 100 means the server accepted the change, so the form values are copied
			// into the preferences. On failure, nothing is stored locally.
			JSONObject mJResult  = new JSONObject(mResult == null ? "" : mResult);
			int status = mJResult.getInt("status");
			if(status == 100) {

				SharedPreferences settings = getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = settings.edit();

				EditText password = (EditText) findViewById(R.id.profileEditPass);
				if(password.getText().length() > 0) {
					try {
						// A typed password is stored as the value Dh5Pack.sha256 returns for the
						// stored userId followed by the password. Any exception is swallowed, and
						// nothing is stored for the password.
						prefEditor.putString("userPass", Dh5Pack.sha256(settings.getString("userId", "") + password.getText().toString()));
					} catch (Exception e) { }
				}
								
				EditText firstName = (EditText) findViewById(R.id.profileEditFirstName);
				prefEditor.putString("userFirstName", firstName.getText().toString());

				EditText lastName = (EditText) findViewById(R.id.profileEditSecondName);
				prefEditor.putString("userLastName", lastName.getText().toString());

				EditText email = (EditText) findViewById(R.id.profileEditMail);
				prefEditor.putString("userEmail", email.getText().toString());

				// The interest string is rebuilt the same way the request built it, so the stored
				// value matches what was sent.
				Boolean other = false;
				String interest = "";
				CheckBox divat = (CheckBox) findViewById(R.id.profileEditFashion);
				if(divat.isChecked()) {
					interest += getString(R.string.erdeklodesDivat);
					other = true;
				}
				CheckBox szepseg = (CheckBox) findViewById(R.id.profileEditBeauty);
				if(szepseg.isChecked()) {
					interest += (other ? "," : "" ) + getString(R.string.erdeklodesSzepseg);
					other = true;
				}
				CheckBox szorakozas = (CheckBox) findViewById(R.id.profileEditFun);
				if(szorakozas.isChecked()) {
					interest += (other ? "," : "" ) + getString(R.string.erdeklodesSzorakozas);
				}
				prefEditor.putString("userInterest", interest);

				prefEditor.commit();

				// Load image after modification
				if(mPictureSelected) {
					httpPostImage();
				} else {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
						}
					})
					.setTitle("Sikeres m\u00f3dos\u00edt\u00e1s!")
					.setIcon(android.R.drawable.ic_dialog_info)
					.create()
					.show();
				}
			} else {

				// Same mapping as for registration, except that status 203 has its own message
				// here.
				String message = "Sikertelen regisztr\u00e1ci\u00f3!";

				switch (status) {
				case 201:
					message = "Nem egyezik meg a k\u00e9t jelsz\u00f3!";
					break;
				case 202:
					message = "Nincs minden k\u00f6telez\u0151 adat kit\u00f6ltve!";
					break;
				case 203:
					message = "Nincs ilyen felhaszn\u00e1l\u00f3!";
					break;
				case 204:
					message = "Ez az email c\u00edm m\u00e1r foglalt!";
					break;
				default:
					break;
				} 

				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				})
				.setTitle("Hiba ment\u00e9skor:")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.create()
				.show();
			}
		} catch (JSONException e) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("V\u00e1lasz feldolgoz\u00e1sa sikertelen!")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
				}
			})
			.setTitle("Hiba ment\u00e9skor:")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.create()
			.show();
		}

	}

	/**
	 * 
	 * Functions for uploading user image
	 * 
	 */

	// Image choose
	public void onTakePhoto(View item) {
		// Opens a picker for any image type. The choice comes back in onActivityResult under
		// SELECT_PHOTO.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, SELECT_PHOTO);
	}

	/**
	 * The only type getOutputMediaFile accepts.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;

	// creates unique picture file
	private static Uri getOutputMediaFileUri(int type){
		// Wraps getOutputMediaFile. Each call names a new target file.
		return Uri.fromFile(getOutputMediaFile(type));
	}

	// Creates image file
	private static File getOutputMediaFile(int type){
		// Get the directory for the user's public pictures directory. 
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WestEndPictures");

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			// The pictures folder is created on first use. If it cannot be created, the method
			// returns null.
			if (! mediaStorageDir.mkdirs()){
				Log.d("WestEndPictures", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		// we need only 1 picture
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The name is "IMG_" plus the current time formatted as yyyyMMdd_HHmmss, followed by
		// ".jpg". Two calls within the same second produce the same name.
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE){
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"IMG_"+ timeStamp + ".jpg");
		} else {
			// Any type other than MEDIA_TYPE_IMAGE gives null.
			return null;
		}

		return mediaFile;  
	}

	/**
	 * Request code for the image picker started in onTakePhoto.
	 */
	private static final int SELECT_PHOTO = 100;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private Uri fileUri;   // file url to store image/video


	// Auxiliary function for reducing picture size
	// SETS PICTURE ON VISIBLE 
	/*
	  * Scales the picture down to fit 289*289,
	  * saves it to the target file and shows it in the image view;
	  * false when the picture can't be decoded or saved
	  */
	private boolean setPic(String currentPhotoPath, ImageView imageView, String targetSmallImage) {

		//Setting size of target view--The image must fit in that
		int targetW = 289;
		// The image is decoded twice. The first pass reads only the dimensions, and the second
		// decodes at a reduced sample size.
		int targetH = 289;

		// Get info about the image without creating it
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
		int photoW = bmOptions.outWidth;
		// For a 2000x1500 photo the ratios are 6.92 and 5.19, so scaleFactor is ceil(6.92) = 7.
		// The decoder may round a sample size down to a power of two, so the result can be larger
		// than 289 pixels. If the file cannot be read, the bitmap is null and compress throws,
		// which returns false.
		int photoH = bmOptions.outHeight;

		// Determine how much we should scale down
		int scaleFactor =  (int) Math.ceil(Math.max((double) photoW / targetW, (double) photoH / targetH));

		/* Decode the image file into a Bitmap to set
		  * for ImageView
		  */
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
		OutputStream fOut = null;
		try {

			File smallImageFile = new File(targetSmallImage);
			fOut = new FileOutputStream(smallImageFile);

			// The scaled bitmap is written as a JPEG at quality 75 to targetSmallImage. That file
			// is the one httpPostImage uploads.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
			fOut.flush();
			fOut.close();

			// The background resource is cleared before the bitmap is set.
			imageView.setBackgroundResource(0);
			imageView.setImageBitmap(bitmap);

			bitmap = null;

		} catch (Exception e) {
			e.printStackTrace();
			if(fOut != null) {
				try { fOut.close(); } catch (IOException e1) { }
			}
			return false;
		}
		return true;
	}

	// On image chooser
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		// Handles three kinds of result: the image picker, the Facebook login, and the Google
		// error resolution.
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		switch (requestCode) {
		case SELECT_PHOTO:
			if(resultCode == RESULT_OK){  
				// The MediaStore DATA column of the picked item gives its file path, which setPic
				// then reads.
				Uri selectedImage = returnedIntent.getData();
				String[] filePathColumn = {MediaStore.Images.Media.DATA};

				Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				cursor.close();

				// Each pick gets a new target file, and mImagePath is set before setPic writes to
				// it.
				Uri smallImage = this.getOutputMediaFileUri(ProfileActivity.MEDIA_TYPE_IMAGE);
				mImagePath = smallImage.getPath();

				mPictureSelected = ProfileActivity.this.setPic(filePath, mImageView, smallImage.getPath());
				mImageView.postInvalidate();
			}
			break;

			/* facebook intent result processing */ 
		case 64206:
			// Results with this request code are passed to the Facebook helper, which completes
			// the login and fires the session callback.
			uiHelper.onActivityResult(requestCode, resultCode, returnedIntent);
			break;

			/* google intent result processing */ 
		case REQUEST_CODE_RESOLVE_ERR:
			// After a successful resolution, the stored failure is cleared and the client connects
			// again. onConnected then runs the community login if gplusManualLogin is still set.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			if (resultCode == RESULT_OK) {
				mConnectionResult = null;
				mPlusClient.connect();
			}
			break;
		}
	}

	//facebook processing
	@Override
	public void onPause() {
		// Forwarded to the Facebook helper.
		super.onPause();
		uiHelper.onPause();
	}

	//facebook processing
	@Override
	public void onDestroy() {
		// Forwarded to the Facebook helper.
		super.onDestroy();
		uiHelper.onDestroy();
	}

	// Upload the chosen image
	public void httpPostImage() {

		//error case, no internet conection
		if (Connectivity.isConnected(this) <= 0){
			// left the previous message, if there was any
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("A r\u00f6gz\u00edt\u00e9shez internetkapcsolat sz\u00fcks\u00e9ges!")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
				}
			})
			.setTitle("Hiba kapcsol\u00f3d\u00e1skor:")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.create()
			.show();
		} else if(mImagePath == null){

			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Hi\u00e1nyz\u00f3 k\u00e9p!")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
				}
			})
			.setTitle("Hiba r\u00f6gz\u00edt\u00e9skor:")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.create()
			.show();
		} else {
			// async image upload to server
			AsyncTask<Void, Integer, Void> mUploadData = new AsyncTask<Void, Integer, Void>(){
				@Override 
				protected void onPreExecute(){  

				}

				@Override
				protected Void doInBackground(Void... params) {

					Thread.currentThread().setName("AsyncTask: add to whislist");

					//Content of HTTP POST
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(mBaseUrl + "cmd=uploadImage");

					mResult = null;
					try {
						// The form has two parts: the userId as text and the image file.
						MultipartEntity entity = new MultipartEntity();
						entity.addPart("userId", new StringBody(String.valueOf(mUserId)));  
						File imageFile = new File(mImagePath);
						entity.addPart("image", new FileBody(imageFile));
						httppost.setEntity(entity);
						HttpResponse response = httpclient.execute(httppost);
						ResponseHandler<String> handler = new BasicResponseHandler();
						// BasicResponseHandler throws for an HTTP status of 300 or more. The catch
						// then leaves mResult null, and processResponse reports a parse failure.
						mResult = handler.handleResponse(response);
						response.getStatusLine().getStatusCode();
					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void dummy){
					processResponse();
				}
			};
			mUploadData.execute();
		}
	}

	// processing image upload result
	public void processResponse() {
		// The status is read as a string, so a numeric 100 in the reply also equals "100".
		try {
			JSONObject mJResult  = new JSONObject(mResult == null ? "" : mResult);
			if(mJResult.getString("status").equals("100")) {
				// Get image URL string from JSON
				try {
					// A missing imageUrl throws and is ignored. The upload still counts as
					// successful, and the stored image URL is left unchanged.
					String imgUrl = mJResult.getString("imageUrl");
					if(imgUrl != null) {
						SharedPreferences settings = getSharedPreferences("WestendPreferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor prefEditor = settings.edit();
						prefEditor.putString("userImageUrl", imgUrl);
						prefEditor.commit();
					}
				}catch(Exception e) {}


				String text;
				if(mNextLogin) {
					text = "Sikeres regisztr\u00e1ci\u00f3!";
				}else {
					text = "Sikeres m\u00f3dos\u00edt\u00e1s!";
				}
				// remember whether a login follows the registration
				Boolean nextLogin = mNextLogin;
				mNextLogin = false;

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				})
				.setTitle(text)
				.setIcon(android.R.drawable.ic_dialog_info)
				.create()
				.show();

				// After a registration, a social account logs in through
				// profileCommunityLoginCall. A site account is sent to the login form. After an
				// edit, only the wait dialog is closed.
				if(nextLogin) {
					if(GlobalVars.comUserType != null && !GlobalVars.comUserType.equals("0")) {
						profileCommunityLoginCall();
					} else {
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
						getSupportFragmentManager().beginTransaction().replace(R.id.profile_container, new ProfileLoginFragment()).commit();
					}
				} else if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}

			} else {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Nem megfelel\u0151 adatok!")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				})
				.setTitle("Hiba a k\u00e9p r\u00f6gz\u00edt\u00e9sekor:")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.create()
				.show();
			}
		} catch (JSONException e) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("A v\u00e1lasz feldolgoz\u00e1sa sikertelen!")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
				}
			})
			.setTitle("Hiba a k\u00e9p r\u00f6gz\u00edt\u00e9sekor:")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.create()
			.show();
		}

	}

	/**
	 * 
	 * Google
	 * 
	 */

	@Override
	protected void onStart() {
		// The Google client connects whenever the activity becomes visible. onConnected or
		// onConnectionFailed reports how that attempt ended.
		super.onStart();
		mPlusClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The connection is closed when the activity stops, pairing with the connect in onStart.
		mPlusClient.disconnect();
	}

	// callback for google logged in and status
	@Override
	public void onConnected(Bundle connectionHint) {

		Log.i("GOOGLE", "onConnected");

		// When a person is available and the user started this connection, the Google id is
		// recorded as type "2", the Person and account name are stored, and
		// profileCommunityLoginCall is run.
		Person user = mPlusClient.getCurrentPerson();
		if(user != null) {

			Log.i("Google", "login id" + user.getId());


			if(gplusManualLogin) {
				gplusManualLogin = false;
				GlobalVars.comUserId = user.getId();
				GlobalVars.comUserType = "2";
				GlobalVars.gplusUser = user;
				GlobalVars.gplusMail = mPlusClient.getAccountName();
				profileCommunityLoginCall();
			}
		} else {

			// No profile could be read. A token is requested in the background. If that fails,
			// access is revoked and the client connects again, which asks for consent once more.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			// No user profile: request a token, revoke access on failure
			final Context context = getApplicationContext();
			AsyncTask task = new AsyncTask() {
				@Override
				protected Object doInBackground(Object... params) {
					// The token is requested for the same login scope the client was built with.
					String   scope = "oauth2:https://www.googleapis.com/auth/plus.login";
					try {
						GoogleAuthUtil.getToken(context, mPlusClient.getAccountName(), scope);

					} catch (Exception e) {
						e.printStackTrace();
						mPlusClient.revokeAccessAndDisconnect(new PlusClient.OnAccessRevokedListener() {
							@Override
							public void onAccessRevoked(ConnectionResult status) {
								mPlusClient.connect();
							}
						});
					}
					return null;
				}
			};
			task.execute((Void)null);
		}
	}

	// error handling for logged in problem
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The failure is kept, and the next sign-in click starts its resolution.
		mConnectionResult = result;

		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	// on login call
	@Override
	public void onClick(View view) {
		// Any click handled here marks the next successful connection as a manual login.
		if (pd != null && !pd.isShowing()) {
			pd = ProgressDialog.show(this, "", "K\u00e9rem v\u00e1rjon", false);
		}

		gplusManualLogin = true;

		// While a failure is stored, the sign-in button starts its resolution, whose result
		// returns under REQUEST_CODE_RESOLVE_ERR. If the intent cannot be sent, the failure is
		// cleared and a plain connect is tried.
		if (view.getId() == R.id.sign_in_button
				&& !mPlusClient.isConnected()) {
			if (mConnectionResult == null) {
				mPlusClient.connect();
			} else {
				try {
					mConnectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					// Try connecting again.
					mConnectionResult = null;
					mPlusClient.connect();
				}
			}
		} else {
			mPlusClient.connect();
		}
	}

	// disconnection
	@Override
	public void onDisconnected() {
		// Disconnects only when the client still reports a connection.
		if(mPlusClient.isConnected()) {
			mPlusClient.disconnect();
		}
	}

	// Datepicker
	public static class DatePickerFragment extends DialogFragment	implements DatePickerDialog.OnDateSetListener {

		/**
		 * Captured in onCreateDialog and used again in onDateSet to reach the form's fields.
		 */
		private FragmentActivity mActivity;

		@SuppressLint("NewApi")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// use the current date as the default date in the date picker
			mActivity = getActivity();

			// The hidden field holds seconds, which are multiplied by 1000L to get milliseconds. A
			// long is needed because any value above about 2147483 overflows an int when
			// multiplied by 1000. An empty field starts the picker on today.
			Calendar c = Calendar.getInstance();
			TextView hiddenDate = (TextView) mActivity.findViewById(R.id.profileRegisterHiddenDate);
			if(hiddenDate.getText().toString().length() > 0) {
				int savedTime = Integer.parseInt(hiddenDate.getText().toString());
				c.setTimeInMillis(savedTime * 1000L);
			}
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// create a new DatePickerDialog instance and return it
			DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
			// On Honeycomb and later, dates after now cannot be picked.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dialog.getDatePicker().setMaxDate(new Date().getTime());
			}
			return dialog;
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Do something with the date chosen by the user
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DAY_OF_MONTH, day);
			c.set(Calendar.HOUR, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);

			// setup hidden timestamp for date string
			TextView hiddenDate = (TextView) mActivity.findViewById(R.id.profileRegisterHiddenDate);
			// Milliseconds are divided by 1000 and cast to int, giving the same seconds format
			// that onCreateDialog parses back. Registration sends this value as dateOfBirth.
			hiddenDate.setText(String.valueOf((int)(c.getTimeInMillis() / 1000)));

			// setup date string
			TextView yearText = (TextView) mActivity.findViewById(R.id.profileRegisterYear);
			yearText.setText(String.valueOf(year));
			TextView monthText = (TextView) mActivity.findViewById(R.id.profileRegisterMonth);
			// The month index is zero-based, like Calendar.MONTH, so it indexes the default
			// locale's month names directly.
			monthText.setText(new DateFormatSymbols().getMonths()[month]);
			TextView dayText = (TextView) mActivity.findViewById(R.id.profileRegisterDay);
			dayText.setText(String.valueOf(day));

		}
	}
}
