/*
 * Extracts a package whose start is a Base64 header closed by ;EH;, followed by the raw bytes of
 * each stored file in header order. The constructor opens the file and sets error if that fails;
 * unpack decodes the header, makes a fresh folder under filesdir/dh5tmp through getFolder, and
 * writes each entry there, returning that folder's path or null. The static md5 and sha256 helpers
 * produce lowercase hex digests.
 */
package hu.renrivik.dh5;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Dh5Pack {
	public int progress;
	String header; //the header describing the package
	boolean error = false;
	RandomAccessFile dataFile; //datafile containing the data to unpack
	String filesdir = "";
	
	public Dh5Pack(File dh5, String fd)
	{
		filesdir = fd;
		try {
			dataFile = new RandomAccessFile(dh5,"r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			error = true;
		}	
	}
	
	public String unpack()
	{
		String retpath = null;
		progress = 0;
		if(!error)
		{
			//read the `header`
			int headerEnd = 0; //the end of the ascii part of the header
			// Only the first 10 KB are searched for the marker, so a longer header is rejected.
			byte[] headerbytes = new byte[1024*10];
			try {
				dataFile.read(headerbytes);
				String headertmp = new String(headerbytes,"UTF-8");
				// indexOf gives -1 when the marker is missing, making headerEnd 3, and a marker at
				// position 0 makes it 4, so the check below requires at least one character of
				// header text.
				headerEnd = headertmp.indexOf(";EH;")+4;
				
				if(headerEnd>4)
				{
					if(headertmp.substring(headerEnd-4,headerEnd).equals(";EH;"))
					{
						byte[] headerb = Base64.decode(headertmp.substring(0,headerEnd-4), Base64.DEFAULT);
						header = new String(headerb,"UTF-8");
						Log.i("HEADER",header);
					}
				}
				if(header==null)
					throw new IOException("No end-of-header marker in the first 10 KB");
				Log.i("HEADER",header);
				
				// Base64 text is ASCII, so the character offset of the marker's end equals the
				// byte offset where the first entry's data begins.
				dataFile.seek(headerEnd);
				
				//create tmp folder
				retpath = null;
				File myfolder = getFolder();
				
				String[] datapairs = header.split(";");
				File f;
				String[] pair;
				for(int i=0; i<datapairs.length;i++)
				{
					pair = datapairs[i].split(",");
					// In a three-field entry the second field is the byte count and the third the
					// relative path; for the header a,3,x.txt;b,5,img/y.png the next 3 bytes go to
					// x.txt and the following 5 to img/y.png.
					if(pair.length==3) //it is data
					{
						int length = Integer.parseInt(pair[1]);
						byte[] data = new byte[length];
						
						// The bytes are read before the path is checked, so a skipped entry still
						// advances the stream and the next entry stays aligned.
						dataFile.readFully(data);
						
						f = new File(myfolder.getAbsolutePath()+"/"+pair[2]).getCanonicalFile();
						if(!isInside(myfolder, f))
						{
							Log.w("dh5","Skipping entry outside of the target folder: "+pair[2]);
							continue;
						}

						//create folders for subdirs
						File subFolder = f.getParentFile();
						if(subFolder!=null)
							subFolder.mkdirs();

						f.createNewFile();

						FileOutputStream fos = new FileOutputStream(f); 
						try {
							fos.write(data);
						} finally {
							fos.close();
						}
					}
				}
				
				//cleanup
				try {
					dataFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if(!error)
					retpath = myfolder.getAbsolutePath();
				
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			} finally {
				//cleanup after a failure as well (a second close does nothing)
				try {
					dataFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}

		return retpath;
	}
	private static boolean isInside(File base, File f) throws IOException
	{
		// The trailing separator stops a sibling such as /tmp/abcd from counting as inside
		// /tmp/abc.
		String basePath = base.getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(basePath);
	}

	private File getFolder()
	{
		File myfolder = null;
		// create tmp folder on the filesdir
		Log.i("dh5","Creating '"+filesdir+"/dh5tmp'");
		File tmpfolder = new File(filesdir+"/dh5tmp");
		tmpfolder.mkdirs();
		
		//clean tmpfolder
		purgeTmp(tmpfolder.getAbsolutePath());
		
		//create myfolder
		String tmpname = md5(""+System.currentTimeMillis());
		Log.i("dh5","Creating: "+tmpfolder.getAbsolutePath()+"/"+tmpname);
		myfolder = new File(tmpfolder.getAbsolutePath()+"/"+tmpname);
		myfolder.mkdir();
		
		return myfolder;
	}
		
	public static void purgeTmp(String dir)
	{
		Log.i("dh5","Purging "+dir);
		File tmpfolder = new File(dir);
		File[] kids = tmpfolder.listFiles();
		for(File f : kids)
		{
			// Directories are emptied recursively first, because File.delete removes only empty
			// directories.
			if(f.isDirectory())
			{
				Log.i("dh5","Purging "+f.getAbsolutePath());
				DeleteRecursive(f);	
			}
			f.delete();
		}
	}
	   private static void DeleteRecursive(File fileOrDirectory) {
	        if (fileOrDirectory.isDirectory())
	            for (File child : fileOrDirectory.listFiles())
	                DeleteRecursive(child);

	        fileOrDirectory.delete();
	    }

	
    /* MISC */
	public static String md5(String in)
	{
	    MessageDigest digest;
	    try 
	    {
	        digest = java.security.MessageDigest.getInstance("MD5");
	        digest.reset();
	        digest.update(in.getBytes());
	        byte[] a = digest.digest();
	        int len = a.length;
	        // Each of the 16 digest bytes becomes two hex digits, high nibble first; null is
	        // returned when MD5 is unavailable.
	        StringBuilder sb = new StringBuilder(len << 1);
	        for (int i = 0; i < len; i++) 
	        {
	        	sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
	            sb.append(Character.forDigit(a[i] & 0x0f, 16));
	        }
	        return sb.toString();
	    }
	    catch (NoSuchAlgorithmException e) 
	    {
	        e.printStackTrace();
	    }
	    return null; 
	}

	public static String sha256(String base)
	{
	    try
	    {
	        MessageDigest digest = MessageDigest.getInstance("SHA-256");

	        byte[] hash = digest.digest(base.getBytes("UTF-8"));
	        StringBuffer hexString = new StringBuffer(); 

	        for (int i = 0; i < hash.length; i++)
	        { 
	            String hex = Integer.toHexString(0xff & hash[i]);
	            // Bytes below 16 get a leading zero so every byte takes two digits, for example
	            // 0x0a becomes 0a.
	            if(hex.length() == 1) hexString.append('0');
	            	hexString.append(hex);
	        }

	        return hexString.toString();
	    }
	    catch(Exception ex)
	    {
	        throw new RuntimeException(ex);
	    }

	}
} //DH5pack
