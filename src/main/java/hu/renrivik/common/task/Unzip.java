/*
 * Runs Filetools.unpackZip for the file set with setTarget on a background thread, showing an
 * optional progress dialog before and dismissing it after. setTarget must be called before
 * execute. A missing or unwritable target, or an unpacking error, is only printed, and the task
 * still returns null.
 */
package hu.renrivik.common.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import hu.renrivik.common.utils.Filetools;

import java.io.File;

public class Unzip extends AsyncTask<String, Integer, String> {

	private int fileLength;
	private ProgressDialog mProgressDialog;
	private ProgressBar mProgressBar;
	private TextView mProgressText = null;
	private File target;
	private Context mContext;

	public void setTarget(File t) {
		target = t;
	}

	public void setContext(Context c) {
		mContext = c;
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
			// A dialog with no window is left untouched; the same guard appears in each callback.
			if(mProgressDialog.getWindow() != null) {
				mProgressDialog.show();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			if(mProgressDialog.getWindow() != null) {
				mProgressDialog.setProgress(progress[0]);
			}
		}

		if (mProgressText != null && progress[1] != null) {
			int current = progress[1] / (1024 * 1024);
			int total = fileLength / (1024 * 1024);
			mProgressText.setText(current + " / " + total + " MB");
		}

		if (mProgressBar != null) {
			mProgressBar.setProgress(progress[0]);
		}
	}

	@Override
	protected String doInBackground(String... params) {

		try {
			if (target == null || !target.canWrite()) { throw new Exception("El\u0151bb adj meg c\u00e9lf\u00e1jlt!"); }

			// Passes the zip's directory with a trailing slash and its bare name. For
			// /sdcard/app/data.zip that is "/sdcard/app/" and "data.zip".
			Filetools.unpackZip(target.getParent() + "/", target.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			if(mProgressDialog.getWindow() != null) {
				mProgressDialog.dismiss();
			}
		}
	}
}
