/*
 * Static helpers that estimate free memory: getFree compares private dirty memory with a budget
 * derived from the heap limit, and getAvailableExternalMemory reports free external storage.
 */
package hu.renrivik.common.utils;

import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import java.text.DecimalFormat;

public class FreeMemory {
	public static void logHeap(String context){
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize())/new Double((1024.0));
        Double available = new Double(12.0)*1024.0;
        Double free = (available-allocated);
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(0);
        df.setMinimumFractionDigits(0);       
	}              
	public static double getFree()
	{
		Runtime rt = Runtime.getRuntime();

		Debug.MemoryInfo mi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mi);

        // maxMemory is scaled to thousands of bytes and raised by 20 percent; getTotalPrivateDirty
        // is in kilobytes, so dividing by 1000 gives a rough megabyte figure.
        float percus = (rt.maxMemory() / 1000) * 1.2F;
		double free = (percus - mi.getTotalPrivateDirty()) / 1000.0;

		return free;
	}
	public static long getAvailableExternalMemory()
	{		
		  StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());   
		  // Casting both factors to long keeps the product from overflowing int, and the division
		  // rounds down to whole megabytes.
		  long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
		  long megAvailable = bytesAvailable / (1024 * 1024) ;
		  return megAvailable;
	}
}
