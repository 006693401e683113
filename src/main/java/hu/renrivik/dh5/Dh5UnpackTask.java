/*
 * Runs Dh5Pack.unpack on a background thread, then opens IkonActivity with the extracted folder or
 * ErrorActivity with a message. Before execute the caller sets the context, the package file and
 * optionally a progress dialog, which is shown before the work and dismissed after it.
 * doInBackground returns null on success or a message on failure, while the folder path travels in
 * the path field.
 */
package hu.renrivik.dh5;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import hu.renrivik.common.utils.Filetools;
import hu.renrivik.westend.ErrorActivity;
import hu.renrivik.westend.IkonActivity;

import java.io.File;

public class Dh5UnpackTask extends AsyncTask<String, Integer, String> {
	private Context mContext;
	private File target;
	private String path; //return value
	private ProgressDialog mProgressDialog; //to display unpack progress

	public void setContext(Context ctx)
	{
		this.mContext = ctx;
	}
	
	public void setTarget(File t)
	{
		this.target = t;
	}
	
    public void setPd(ProgressDialog pd) {
        this.mProgressDialog = pd;
    }
    
    //when the job is started
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if( (this.mProgressDialog != null) && !this.mProgressDialog.isShowing()) this.mProgressDialog.show();
    }
	
    
    //when on progress
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if( (this.mProgressDialog != null) && this.mProgressDialog.isShowing())
        	mProgressDialog.setProgress(progress[0]);
        
    }
    
	@Override
	protected String doInBackground(String... params) {
		Thread.currentThread().setName("AsyncTask: Dh5Unpack");
		
		try {
			// Any failure here, including a missing package or a null result from unpack, becomes
			// the single generic message returned below.
			if(this.target==null || !this.target.canRead())
				throw new Exception("Előbb adj meg célfájlt!");
			
			File filesdir = Filetools.getFilesDir(mContext);
			// In this branch ErrorActivity is started directly and null is returned with path
			// unset, so onPostExecute opens nothing more.
			if( filesdir==null || !filesdir.canRead() )
			{
		        Intent ErrorIntent = new Intent(mContext, ErrorActivity.class);
		        ErrorIntent.putExtra("msg",
		        		"A küldő tároló/SD kártya nem elérhető. " +
		        		"Ellenőrizze, nincs-e csatolva az eszköze számítógépéhez USB tároló eszközként!");
		        mContext.startActivity(ErrorIntent);	
			}
			else
			{
				String efd = filesdir.getAbsolutePath();
				Dh5Pack pack = new Dh5Pack(this.target,efd);
				this.path = pack.unpack();
				if(this.path==null)
					throw new Exception("A csomag nem bontható ki");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "A magazin kibontása nem sikerült!";
		}
		
		return null;
	}
	
	//when the job is finished
    @Override
    protected void onPostExecute(String result) {
    	super.onPostExecute(result);
    	if(this.mProgressDialog != null && this.mProgressDialog.isShowing())
    		mProgressDialog.dismiss();
    	
		// path is checked before result, so a successful unpack always leads to IkonActivity.
		if(path!=null && !path.equals(""))
		{
	        Intent IkonIntent = new Intent(mContext, IkonActivity.class);
	        IkonIntent.putExtra("path", this.path);
	        mContext.startActivity(IkonIntent);	
		}
		else if(result!=null)
		{
	        Intent ErrorIntent = new Intent(mContext, ErrorActivity.class);
	        ErrorIntent.putExtra("msg", result);
	        mContext.startActivity(ErrorIntent);
		}
    } 	
}
