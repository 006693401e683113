/*
 * Downloads the URL given as the first execute argument into the target file on a background
 * thread, and reports percent and byte count to whichever of the optional dialog, bar and text
 * view were set. The setters must be called before execute, because onPreExecute and
 * doInBackground read the fields directly. doInBackground returns null on success or a user-facing
 * message on failure. onPostExecute then either dismisses the dialog or shows that message as a
 * toast when a context was given.
 */
package hu.renrivik.common.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import hu.renrivik.common.utils.Filetools;
import hu.renrivik.common.utils.FreeMemory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends AsyncTask<String, Integer, String> {

	/**
	 * Byte length from the connection header. It is written in doInBackground and read on the UI
	 * thread for the MB total, and it is -1 when the server sends none.
	 */
	private int fileLength;
	private ProgressDialog mProgressDialog;
	private ProgressBar mProgressBar;
	private TextView mProgressText = null;
	private File target;
	
	Context mContext = null;
	
	public void setContext(Context ctx) {
		mContext = ctx;
	}
	
	public void setTarget(File t) {
		target = t;
	}

	public void setPd(ProgressDialog pd) {
		mProgressDialog = pd;
	}

	public void setPb(ProgressBar pb) {
		mProgressBar = pb;
	}

	public void setPt(TextView pt) {
		mProgressText = pt;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.setProgress(progress[0]);
		}

		if (mProgressText != null && progress[1] != null) {
			// Integer division truncates to whole megabytes, so 1.5 MB shows as 1.
			int current = progress[1] / (1024 * 1024);
			int total = fileLength / (1024 * 1024);
			mProgressText.setText(current + " / " + total + " MB");
		}

		if (mProgressBar != null) {
			mProgressBar.setProgress(progress[0]);
		}
	}

	@Override
	protected String doInBackground(String... sUrl) {
		Thread.currentThread().setName("AsyncTask: DownloadFile");
		InputStream input = null;
		OutputStream output = null;
		try {
			// The thrown exception is caught below, so the caller gets the generic
			// download-failure message rather than this one.
			if (target == null || !target.canWrite()) { throw new Exception(
					"El\u0151bb adj meg c\u00e9lf\u00e1jlt!"); }
			URL url = new URL(sUrl[0]);

			URLConnection connection = url.openConnection();
			connection.connect();
			fileLength = connection.getContentLength();

			long freeMb = FreeMemory.getAvailableExternalMemory();
			// freeMb is scaled by 1024*1024 so it can be compared with the byte length. With 50
			// free and a 60 MB file, the download is refused before anything is written.
			if (!Filetools.externalDirty && 1024 * freeMb * 1024 < fileLength) { return "Nincs elegendő szabad hely az eszközön! Szabadítson fel legalább "
					+ Math.round(fileLength / 1024 / 1024)
					+ " MB helyet, majd próbálja újra!"; }

			input = new BufferedInputStream(url.openStream());
			output = new FileOutputStream(target.getAbsolutePath());

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			// Cancellation is checked before each 1 KB read, so a cancelled task stops early and
			// still flushes and closes what it wrote.
			while (!isCancelled() && (count = input.read(data)) != -1) {
				total += count;
				// Sends percent and running bytes: 512 KB of a 2 MB file gives 25. An unknown
				// length (-1 or 0) reports 0 percent.
				publishProgress(fileLength > 0 ? (int) (total * 100 / fileLength) : 0, (int) total);
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (input != null) input.close();
				if (output != null) output.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return "A letöltés nem sikerült! Ellenőrizze az internetkapcsolatot, majd próbálja újra!";
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// Null is the success result from doInBackground.
		if (result == null) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} else {
			if(mContext != null) {
				Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
			}
		}
	}
}
