/*
 * Downloads images into a per-folder file cache under the app files directory and decodes them
 * into bitmaps, shrinking them when free memory is low or a target width is given. downloadBitmap
 * is the shared cache step: it returns the cached file if one exists, otherwise it fetches the
 * image over HTTP. Both processBitmap (synchronous) and setImage (background task) decode the file
 * it returns. Each task started by setImage registers itself in a static list through ManageTasks
 * and removes itself on completion or cancellation, so a CANCEL call can stop all pending loads at
 * once.
 */
package hu.renrivik.common.task;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import hu.renrivik.common.utils.Filetools;
import hu.renrivik.common.utils.FreeMemory;
import hu.renrivik.westend.ErrorActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ImageFetcher {

	private static final String TAG = "ImageFetcher";
	private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024;
	public static final String HTTP_CACHE_DIR = "http";

	private ImageView bmImage;
	private Context mContext;
	private String folder = "default";
	public AsyncTask<String, Void, Bitmap> myAsyncTask = null;
	
	/**
	 * Shared by all instances and touched only through the synchronized ManageTasks, because tasks
	 * add and remove themselves from their own callbacks.
	 */
	private static ArrayList<AsyncTask<String, Void, Bitmap>> ACTIVETASKS = new ArrayList<AsyncTask<String, Void, Bitmap>>();
	public static final int CANCEL = 0;
	public static final int ADD = 1;
	public static final int REMOVE = 2;

	public ImageFetcher(Context context, String folder) {
		init(context, folder);
	}

	/**
	 * CANCEL cancels every listed task but leaves it in the list; the task then removes itself
	 * through its own onCancelled. currentTask is ignored for CANCEL, and unknown modes do
	 * nothing.
	 */
	public static synchronized void ManageTasks(int mode, AsyncTask<String, Void, Bitmap> currentTask) {
		switch (mode) {
			case CANCEL:
				Log.v("ImageFetch manager, count:", String.valueOf(ACTIVETASKS.size()));
				for(int i=0; i < ACTIVETASKS.size(); i++) {
						ACTIVETASKS.get(i).cancel(true);
				}
				break;
			case ADD:
				ACTIVETASKS.add(currentTask);
				Log.v("ImageFetch manager add, count:", String.valueOf(ACTIVETASKS.size()));
				break;
			case REMOVE:
				ACTIVETASKS.remove(currentTask);
				Log.v("ImageFetch manager remove, count:", String.valueOf(ACTIVETASKS.size()));		
				break;			
			default:
				break;
		}
	}
	
	private void init(Context context, String fldr) {
		mContext = context;
		folder = fldr;
		checkConnection(context);
	}

	/**
	 * Only logs when there is no active network; downloads are still attempted afterwards.
	 */
	private void checkConnection(Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		final boolean connectionConnectedOrConnecting = networkInfo != null && networkInfo.isConnectedOrConnecting();
		if (!connectionConnectedOrConnecting) {
			Log.e(TAG, "checkConnection - no connection found");
		}
	}

	/**
	 * Runs on the calling thread and blocks on the download when the image is not cached. Returns
	 * null when no file could be obtained.
	 */
	public Bitmap processBitmap(String data) {

		File f = downloadBitmap(mContext, data, folder);
		Bitmap b = null;
		if (f != null) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			float free = (float) FreeMemory.getFree();
			// Below a free-memory reading of 14, the bounds are read first to estimate the decoded
			// size at 2 bytes per pixel. Example: a 1000x1000 image projects to 2000. 2000/200 =
			// 10 exceeds a free value of 8, so inSampleSize becomes ceil(2000/10/8) = 25 and
			// RGB_565 is requested.
			if (free < 14.0f) {
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(f.getAbsolutePath(), o);
				int bpp = 2;
				float projectedSize = (o.outHeight * o.outWidth * bpp) / 1000f; // in kb
				if (projectedSize / 200f > free) {
					o2.inSampleSize = (int) Math.ceil((projectedSize / 10 / free));
					o2.inPreferredConfig = Bitmap.Config.RGB_565;
					Log.i("imgf", "Projected size is: " + (projectedSize / 1000f) + ", free memory is: " + free + ", setting inSampleSize to: " + o2.inSampleSize);
				}
			}
			b = BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
		}
		return b;
	}

	/**
	 * Downloads (or takes from the file cache) the image at the given URL in
	 * an {@link AsyncTask} and sets it into the ImageView.
	 * 
	 * @param img The ImageView to bind the downloaded image to.
	 * @param data The URL of the image to download
	 * @param targetW Width of view
	 */
	public void setImage(final ImageView img, String data, final int targetW) {
		bmImage = img;
		
		AsyncTask<String, Void, Bitmap> mLoadData = new AsyncTask<String, Void, Bitmap>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();				
				// Exposes the most recently started task to holders of this fetcher.
				myAsyncTask = this;
				ImageFetcher.ManageTasks(ImageFetcher.ADD, this);
			}

			@Override
			protected Bitmap doInBackground(String... param) {
				if(isCancelled()) { return null; }
				Thread.currentThread().setName("AsyncTask: setImage");
				String urldisplay = param[0];
				Bitmap bm = null;

				File f = downloadBitmap(mContext, urldisplay, folder);

				// Cancellation is checked after each costly step (download, bounds read, decode
				// setup), so a cancelled load stops early and returns null.
				if (isCancelled()) { return null; }
				
				if (f == null || !f.isFile() || !f.canRead()) { return null; }

				BitmapFactory.Options o = new BitmapFactory.Options();
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				float free = (float) FreeMemory.getFree();
				// Below 9 the load is abandoned entirely instead of decoding a scaled copy.
				if(free < 9f) return null;
				if (free < 14.0f) {
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(f.getAbsolutePath(), o);
					int bpp = 2;
					float projectedSize = (o.outHeight * o.outWidth * bpp) / 1000f; // in kb
					if (projectedSize / 200f > free) {
						o2.inSampleSize = (int) Math.ceil((projectedSize / 10 / free));
					}
				}
				Log.i("westend-imgf", "Free is: " + free + ", trying: " + f.getName());					
				
				if (isCancelled()) { return null; }
				
				// A positive width overwrites any memory-based sample size. Example: height 1200,
				// width 800 and targetW 300 give ratios 4 and 2, so scale is 4 and inSampleSize
				// becomes 5.
				if (targetW > 0) {
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(f.getAbsolutePath(), o);
					int heightRatio = (int) Math.ceil(o.outHeight / targetW);
					int widthRatio = (int) Math.ceil(o.outWidth / targetW);
					int scale = heightRatio > widthRatio ? heightRatio : widthRatio;
					if (scale > 1) {
						o2.inSampleSize = scale + 1;
					}
				}
				if (isCancelled()) { return null; }
				
				bm = BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
				return bm;
			}

			@Override
			protected void onPostExecute(Bitmap result) {				
				super.onPostExecute(result);				
				// Each task fills the view it was given, not the fetcher's last one.
				if (img != null && result != null) {
					img.setImageBitmap(result);					
				}
				// Removal happens on both completion and cancellation, so a finished task leaves
				// the static list either way.
				ImageFetcher.ManageTasks(ImageFetcher.REMOVE, this);
			}			
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				ImageFetcher.ManageTasks(ImageFetcher.REMOVE, this);
			}
		
		};
		mLoadData.execute(data);	
	}

	// Currently returns the image unchanged.
	public Bitmap resize(Bitmap img, int width) {
		return img;
	}

	public static File downloadBitmap(Context context, String urlString, String folder) {
		Log.i("westend-imgf", "Downloading image from " + urlString);
		String filename;
		try {
			// The URL-encoded URL becomes the cache file name, cut to its last 120 characters; a
			// 150-character encoding keeps characters 30 onward.
			filename = URLEncoder.encode(urlString, "UTF-8");
			filename = filename.substring(Math.max(filename.length() - 120, 0));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();

			// Fallback name: the last path segment with ?, =, & and % removed.
			String[] tmp = urlString.split("/");
			if (tmp[tmp.length - 1].contains("?")) {
				filename = (tmp[tmp.length - 1]).replace("?", "").replace("=", "").replace("&", "").replace("%", "");
			} else {
				filename = tmp[tmp.length - 1];
			}
		}

		File cacheFile = null;

		File filesDir = Filetools.getFilesDir(context);
		if (filesDir != null && filesDir.canRead()) {
			File fldr = new File(Filetools.getFilesDir(context), folder);
			if (!fldr.exists()) {
				fldr.mkdirs();
			}
			cacheFile = new File(Filetools.getFilesDir(context).getAbsolutePath(), folder + "/" + filename);
			// A readable, non-empty file counts as a cache hit, and no request is made.
			if (cacheFile.canRead() && cacheFile.length() > 0) {
				Log.i("westend-imgf", "Returning file from cache...");
			} else {
				Log.i("westend-imgf", "Downloading file from network...");
				HttpURLConnection urlConnection = null;
				BufferedOutputStream out = null;

				try {
					if (!cacheFile.exists()) {
						cacheFile.createNewFile();
					}

					final URL url = new URL(urlString);
					urlConnection = (HttpURLConnection) url.openConnection();
					boolean redirect = false;

					// normally, 3xx is redirect
					urlConnection.setInstanceFollowRedirects(true);
					// This static call turns on redirect following for every HttpURLConnection in
					// the process, not only this one.
					HttpURLConnection.setFollowRedirects(true);
					urlConnection.connect();
					int status = urlConnection.getResponseCode();

					// Only 301, 302 and 303 are followed by hand. Other non-OK codes go straight
					// to reading the stream, where getInputStream throws for error codes and the
					// IOException path removes the file.
					if (status != HttpURLConnection.HTTP_OK) {
						if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER)
							redirect = true;
					}

					if (redirect) {
						// get redirect url from "location" header field
						String newUrl = urlConnection.getHeaderField("Location");

						// carry the cookie over to the new request
						String cookies = urlConnection.getHeaderField("Set-Cookie");

						// open the new connection
						urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
						// The follow-up request carries the first response's Set-Cookie value plus
						// extra headers; only one redirect hop is handled.
						urlConnection.setRequestProperty("Cookie", cookies);
						urlConnection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
						urlConnection.addRequestProperty("User-Agent", "Mozilla");
						urlConnection.addRequestProperty("Referer", "google.com");
					}

					final InputStream in = new BufferedInputStream(urlConnection.getInputStream());
					out = new BufferedOutputStream(new FileOutputStream(cacheFile));

					int i;
					// Copies one byte at a time through the buffered streams until end of stream.
					while ((i = in.read()) != -1) {
						out.write(i);
					}
				} catch (final IOException e) {
					Log.e(TAG, "Error in downloadBitmap1 - " + e);
					// A part written before the failure would be taken for the cached image later.
					cacheFile.delete();
					cacheFile = null;
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
					if (out != null) {
						try {
							out.close();
						} catch (final IOException e) {
							Log.e(TAG, "Error in downloadBitmap2 - " + e);
						}
					}
				}
			}
		} else {
			// When the files directory cannot be read, an error screen is launched with a message,
			// and null is returned.
			Intent intent = new Intent(context, ErrorActivity.class);
			intent.putExtra("msg", "A k\u00fcld\u0151 t\u00e1rol\u00f3/SD k\u00e1rtya nem el\u00e9rhet\u0151. Ellen\u0151rizze, nincs-e csatolva az eszk\u00f6ze sz\u00e1m\u00edt\u00f3g\u00e9p\u00e9hez USB t\u00e1rol\u00f3 eszk\u00f6zk\u00e9nt!");
			context.startActivity(intent);
		}

		return cacheFile;
	}

}
