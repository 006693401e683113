/*
 * Keeps files in a subfolder named cache_ plus the given folder name, under the directory
 * Filetools.getFilesDir returns; the constructor resolves and creates that subfolder, and the
 * other methods build their paths inside it. getCacheFileForStoring hands out a file to write
 * into, store copies an existing file in under its own name, and retrieve returns the cached file
 * or null when it is missing or unreadable.
 */
package hu.renrivik.common.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import hu.renrivik.westend.ErrorActivity;

import java.io.File;
import java.io.IOException;

public class FileCache {
	Context ctx;
	private String path; 
	public FileCache(Context context, String folder)
	{
		ctx = context;

		File filesdir = Filetools.getFilesDir(ctx);
		// When storage is missing or unreadable, an ErrorActivity is started instead and path is
		// left unset.
		if( filesdir==null || !filesdir.canRead() )
		{
	        Intent ErrorIntent = new Intent(ctx, ErrorActivity.class);
	        ErrorIntent.putExtra("msg",
	        		"A küldő tároló/SD kártya nem elérhető. " +
	        		"Ellenőrizze, nincs-e csatolva az eszköze számítógépéhez USB tároló eszközként!");
	        ctx.startActivity(ErrorIntent);	
		}
		else
		{
			path = Filetools.getFilesDir(ctx).getAbsolutePath()+"/cache_"+folder;
			Log.i("filecache", "creating dir: "+path);
			File fldr = new File(this.path);
			if(!fldr.exists())
				fldr.mkdirs();
		}
	}
	
	public File getCacheFileForStoring(String filename) throws IOException
	{
		//try to create a new tmp File
		File f = new File(this.path+"/"+filename);
		// An existing file is returned as it is, still holding its earlier content.
		if(!f.exists())
		{
			f.createNewFile();
		}

		return f;
	}
	
	public void store(File f)
	{
		//copy File f to the cache dir
		File cfile = new File(this.path+"/"+f.getName());
		try {
			Filetools.copy(f, cfile);
		} catch (IOException e) {e.printStackTrace();}
	}

	public File retrieve(String file)
	{
		File ret = new File(this.path+"/"+file);
		if(ret.exists() && ret.canRead())
		{
			Log.i("westend-cache",file+" found in cache");
		}
		else
		{
			Log.i("westend-cache",file+" NOT found in cache");
			ret=null; //not found
		}

		return ret;
	}
}
