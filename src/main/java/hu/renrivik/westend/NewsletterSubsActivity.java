/*
 * Lets the user subscribe to the newsletter from a name and email form. A button click starts an
 * AsyncTask that builds a GET URL with URL-encoded parameters and downloads the response into
 * mResult on a background thread. On the UI thread it then dismisses the progress dialog and
 * parses the JSON "status". Status 100 shows a success dialog whose OK button opens the archive,
 * and clears the fields; any other status, or a response that fails to parse, shows an error
 * dialog. The fields mResult and pd are the state shared between the background work and the UI
 * callbacks.
 */
package hu.renrivik.westend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import renrivik.common.net.Connectivity;

public class NewsletterSubsActivity extends TabActivitySample {
	ProgressDialog pd;
	String mResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsletter_reg);
		LinearLayout topView = (LinearLayout) findViewById(R.id.topLevelView);
		// Any tap on the background hides the soft keyboard. Returning false leaves the touch
		// unconsumed, so normal handling still happens.
		topView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			        InputMethodManager imm = (InputMethodManager) getSystemService(
			        		Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
    }

    @Override
    public void onResume() {
        GlobalVars.selectedTab = R.id.menu_info;
        super.onResume();
        GlobalVars.selectedTab = 0;
    }

    public void onNewsletterSubsClick(View item) {
		AsyncTask<Void, Integer, Void> mNewsData = new AsyncTask<Void, Integer, Void>() {
			@Override
			protected void onPreExecute() {
		    	pd = ProgressDialog.show(NewsletterSubsActivity.this, "", "Kérem várjon", false);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Naming the worker thread makes it identifiable in thread dumps and logs.
				Thread.currentThread().setName("AsyncTask: onNewsletterSubsClick");
				String subscribeUrl = GlobalVars.BASEURLV2+"cmd=SubscribeToNewsletter";

				EditText name = (EditText) findViewById(R.id.newsletterName);
				// Each value is encoded before being appended; for example "a b&c" becomes
				// "a+b%26c", so an ampersand cannot start a new parameter.
				subscribeUrl += "&name="+encodeParam(name.getText().toString());

				EditText email = (EditText) findViewById(R.id.newsletterMail);
				subscribeUrl += "&email="+encodeParam(email.getText().toString());
				subscribeUrl += "&isSubscribeToNewsletter=1";
				
				// Cleared first, so a failed download leaves null rather than the previous
				// attempt's response.
				mResult = null;
				try {
		            mResult = Connectivity.downloadUrl(subscribeUrl);
		        } catch (IOException e) {
		        	e.printStackTrace();
		        }

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
		    	// onPostExecute runs on the UI thread after doInBackground has finished, so the
		    	// mResult written there is complete when it is read here.
		    	pd.dismiss();
		    	processNewsResult();
			}
		};
		mNewsData.execute();
    }

    // User input must be URL-encoded before it goes into the query string
    private static String encodeParam(String value) {
    	try {
    		return URLEncoder.encode(value, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		// UTF-8 is always supported on Java platforms, so this fallback returns the raw value
    		// only in theory.
    		return value;
    	}
    }
    
    private void processNewsResult()
    {
    	try {
			// A failed download leaves no response; parse it as empty so the error dialog is shown
			int status = new JSONObject(mResult != null ? mResult : "").getInt("status");
			// Only status 100 counts as success; any other number shows the error dialog. A
			// response with no "status" key throws and shows the parse-failure dialog instead.
			if(status == 100) {
                new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	startActivity(new Intent(getApplicationContext(), NewsletterArchActivity.class));
                    }
                })
                .setTitle("Sikeres feliratkozás!")
                .setIcon(android.R.drawable.ic_dialog_info)
                .create().show();                               		
    			EditText etNewsletterName = (EditText) findViewById(R.id.newsletterName);
    			EditText etNewsletterMail = (EditText) findViewById(R.id.newsletterMail);
                // The fields are cleared only on success, so a failed attempt keeps the user's
                // input for a retry.
                etNewsletterName.setText("");
                etNewsletterMail.setText("");
    		} else {
                new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setTitle("Hiba a feliratkozás során!")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create().show();                               	
    		}
		} catch (JSONException e1) {
            // Reached when the response is not JSON or lacks "status", including the empty string
            // used for a failed download.
            AlertDialog popup = new AlertDialog.Builder(this)
            		.setMessage("Válasz feldolgozása sikertelen!")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setTitle("Hiba a feliratkozás során:")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();
            popup.show();
		}    	
    }
    
    public void onNewsletterArchiveClick(View item) {
    	startActivity(new Intent(this, NewsletterArchActivity.class));
    }
}
