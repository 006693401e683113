/*
 * Unzip task that, once extraction ends, opens MapViewActivity on the map.htm file next to the
 * target and finishes the starting activity. setTarget and setContext must both be called before
 * the task finishes, because onPostExecute uses the stored target and context.
 */
package hu.renrivik.westend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import hu.renrivik.common.task.Unzip;

import java.io.File;

public class UnzipMap extends Unzip {

        private TextView mProgressText = null;
        private ProgressDialog mProgressDialog;
        private Context mContext;
        private ProgressBar mProgressBar;
        private int fileLength;
        private File target;
        
        @Override
        public void setTarget(File target) {
        	super.setTarget(target);
        	// Keeps the target so onPostExecute can build the map path from its parent folder.
        	this.target = target;
        }
        
        @Override
        public void setContext(Context context) {
        	super.setContext(context);
        	mContext = context;
        }
        
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

	    // The dialog is dismissed only if it exists and is still showing.
	    if(mProgressDialog!=null && mProgressDialog.isShowing()) {
	    	mProgressDialog.dismiss();
	    }	    
	    
   		// mContext has to be an Activity, because it is cast to Activity below to finish it.
   		Intent mapScreenIntent = new Intent(mContext, MapViewActivity.class);
   		// For a target inside folder X, the path becomes X + "/map.htm".
   		mapScreenIntent.putExtra("path", target.getParent() + "/map.htm");
   		mContext.startActivity(mapScreenIntent);
   		((Activity)mContext).finish();
	}
}
