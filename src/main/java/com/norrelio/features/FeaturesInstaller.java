/*
 * Finds a single .pkg archive on attached USB storage, checks the licence inside it that is issued
 * for this device, writes that licence to the app cache and asks init to start a copy service.
 * onResume shows a progress dialog and starts a thread running Worker, which polls the mount tree
 * through get_pkg_file and then tries extractLicence with the by-uuid, by-mac and default entries
 * in that order. The worker and onPause share mCanceled, mDialog and mThread. The worker changes
 * the dialog only through Runnables posted to mHandler, and each one re-checks mDialog because
 * onPause may already have dismissed and cleared it.
 */
package com.norrelio.features;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FeaturesInstaller extends Activity {

	private static final String TAG = "FeaturesInstaller";
	
	/**
	 * Folders inside the package archive; extractLicence looks up the entry folder + "/" + name,
	 * such as "license/by-uuid/" followed by the player id.
	 */
	private static final String LIC_DEFAULT = "license";
	private static final String LIC_BY_MAC  = "license/by-mac";
	private static final String LIC_BY_UUID = "license/by-uuid";
	
	/**
	 * Name of the init service started through ctl.start once a licence is written;
	 * PROP_CACHE_PATH receives the cache directory just before that.
	 */
	private static final String PROP_CERT_NAME = "copy-cer";
	private static final String PROP_CACHE_PATH = "sys.cer.path";
	
	private static boolean mValidPackage = false;
	
	private static void Logw(String msg)
    {
        Log.w(TAG, msg);
    }
	
	private static void Logd(String msg)
    {
        Log.d(TAG, msg);
    }
	
	/**
	 * Set false in onResume and true in onPause; the worker thread polls it to stop scanning and
	 * to drop its result once the activity has paused.
	 */
	private boolean mCanceled;
	private Thread mThread;
	private ProgressDialog mDialog;
	private String mUrl;
	
	/**
	 * Hold "mac:<serial>" and "uuid:<player id>"; Worker fills them before any extractLicence
	 * call, because extractLicence searches each licence for both.
	 */
	private String mSubjectMAC = null;
	private String mSubjectUUID = null;

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                      WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// May be null; when a url extra is present, get_pkg_file skips the USB scan and returns
		// null, so Worker finishes the activity.
		mUrl = getIntent ().getStringExtra ("url");

		Logd ("url     = " + mUrl);
	}
	
    @Override
    protected void onResume ()
    {
    	super.onResume();

    	mCanceled = false;

    	ProgressDialog d = new ProgressDialog (this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    	if (d != null) {
    		d.setIndeterminate (true);
    		d.setTitle (R.string.app_name);
    		d.setMessage (getString (R.string.scan_usb));
    		d.setCanceledOnTouchOutside (false);
    		d.setCancelable (true);
    		// The Cancel button and a back-press both end the activity; Worker disables the button
    		// while the licence is being verified.
    		d.setButton (DialogInterface.BUTTON_NEGATIVE,
    					 getResources().getString (R.string.btn_cancel),
    					 new DialogInterface.OnClickListener () {
    						 public void onClick (DialogInterface dialog, int which) {
    							finish();
    						 }
    					 }
    		);
    		d.setOnCancelListener (new DialogInterface.OnCancelListener() {
    	        public void onCancel(DialogInterface d) {
    	            finish();
    	        }
    	    });
    		d.show ();
    	}
    	mDialog = d;
    	
    	// Where to do the work.
		mThread = new Thread (new Runnable () {
			public void run() {
				Worker();
			}
		});
		
		mThread.start();
    }
    
    @Override
    protected void onPause ()
    {
    	// Set before the interrupt so the worker's loops see it; the interrupt alone would not
    	// stop them, since the sleep in get_pkg_file swallows InterruptedException.
    	mCanceled = true;

    	if (mDialog != null) {
    		mDialog.dismiss ();
    		mDialog = null;
    	}

    	if (mThread != null) {
    		// We don't need natural exit and just terminate the
    		// thread as quickly as possible.
    		mThread.interrupt ();
    		try {
    			// Waits at most half a second; the thread may still be running afterwards, and any
    			// Runnable it then posts finds mDialog null and returns.
    			mThread.join (500);
    		}
    		catch (InterruptedException e) {}
    		
    		mThread = null;
    	}

    	super.onPause ();
    }
	
	/**
	 * Returns the absolute path of the one package found, or null when canceled or when mUrl is
	 * set. It scans about once a second until a USB directory holds exactly one match; a directory
	 * with several matches only changes the dialog message, and the scan goes on.
	 */
	private String get_pkg_file ()
	{
		String mnt_root_str = "/mnt";
		String usb_dir_regex_str = "usb_storage";
		// Needs a first character that is not a dot and at least two characters before the
		// extension, so "ab.pkg" and "update.PKG" match while "a.pkg" and ".x.pkg" do not.
		String pkg_file_regex_str = "[^\\.].+\\.([pP][kK][gG])";
		
		String pkg_file = null;
		
		if (mUrl == null)
		{
			// On this board family the disks appear as USB_DISK, USB_DISK0, USB_DISK1 and so on
			// under /mnt/usb_storage, not as usb_storage directories under /mnt.
			if (SystemProperties.get ("ro.adapi.family").equals ("RK3288-ADAPI")) {
				mnt_root_str = "/mnt/usb_storage";
				usb_dir_regex_str = "USB_DISK([0-9])*";
			}
			
			File mnt_dir		   = new File (mnt_root_str);
			File[] usb_dirs;
			FilenamePatternFilter usb_dir_filter  = new FilenamePatternFilter (usb_dir_regex_str,
																			   FilenamePatternFilter.TYPE_DIRECTORY);
			FilenamePatternFilter pkg_file_filter = new FilenamePatternFilter (pkg_file_regex_str,
																			   FilenamePatternFilter.TYPE_FILE);
			
			long loops = 0;
			
			while (true)
			{
				if (mCanceled) {
	        		break;
	        	}
				
				if (loops != 0) {
					// Wait about a second between scans, checking for
					// cancellation every 100ms.
	        		for (int i = 0; i < 10; ++i) {
	        			if (mCanceled) {
	        				return null;
	        			}
	        			try {
	        				Thread.sleep (100);
	        			}
	        			catch (InterruptedException e) {}
	        		}
				}
	        	
	        	// A missing or non-directory mount root is not an error; it counts as one pass and
	        	// is tried again after the next pause.
	        	if (!mnt_dir.exists ()) {
	        		loops++;
	        		continue;
	        	}
	        	
	        	if (!mnt_dir.isDirectory ()) {
	        		loops++;
	        		continue;
	        	}
	        	
	        	usb_dirs = mnt_dir.listFiles (usb_dir_filter);
	        	
	        	for (File usb_dir : usb_dirs) {
	        		
	        		Log.d (TAG, "USB dir: " + usb_dir.getAbsolutePath ());
	        		
	        		if (mCanceled) {
	        			return null;
	        		}
	        		
	        		File[] pkg_files = usb_dir.listFiles (pkg_file_filter);
	        		
	        		if (pkg_files != null) {
	        			if (pkg_files.length >= 1) {
	        				if (pkg_files.length == 1) {
	        					pkg_file = pkg_files[0].getAbsolutePath ();
	        					// Leaves only the directory loop; the pkg_file check below then
	        					// ends the scan loop.
	        					break;
	        				}else {
	        					// Multiple .pkg files.
	        					Log.d (TAG, "More than one zip file");
	        					if (mDialog != null) {
	        						// Posted because this code runs on the worker thread, not the
	        						// UI thread.
	        						mHandler.post (new Runnable () {
	        							public void run () {
	        								if (mDialog == null) {
	        									return;
	        								}
	        								mDialog.setMessage (getString (R.string.many_package));
	        							}
	        						});
	        					}
	        				}
	        			}
	        		}
	        	}
	        	
	        	if (pkg_file != null) {
	        		break;
	        	}
	        	
	        	loops++;
			}
		}
		else
		{
			Log.d (TAG, "Get url from intent: " + mUrl);
		}
		
		return pkg_file;
	}

	private void Worker ()
	{
		// Blocks on the worker thread until a package is found, the activity pauses, or a url
		// extra skips the scan.
		final String pkg_file = get_pkg_file ();

		// After a pause the result is dropped, and the activity is not finished from here.
		if (mCanceled) {
			return;
		}
		
		if (pkg_file == null)
		{
			finish ();
			
			return;
		}

		Log.d (TAG, "found pkg file " + pkg_file);
		
		mHandler.post (new Runnable () {
			public void run () {
				if (mDialog == null) {
					return;
				}
				// Cancelling is blocked while the licence is checked; the failure path turns it
				// back on.
				mDialog.setCancelable (false);
				mDialog.getButton (AlertDialog.BUTTON_NEGATIVE).setEnabled (false);
				
				String tmp = "";
				tmp += getString (R.string.verifying_package);
				tmp += "\n";
				tmp += getString (R.string.verifying_package_desc);
				
				mDialog.setMessage (tmp);
			}
		});
		
		// Must run before extractLicence opens any licence buffer.
		adapi_license_init ();

		// Extract zip file
		boolean extractSuccessful = true;
		
		String dev_uuid = SystemProperties.get ("ro.adapi.playerId");
		
		String dev_mac = SystemProperties.get ("ro.adapi.serialNumber");
		
		mSubjectMAC = "mac:" + dev_mac;
		mSubjectUUID = "uuid:" + dev_uuid;

		// The most specific licence wins: a by-uuid entry named after the player id, then a by-mac
		// entry named after the serial number, then the shared default entry. Each entry must
		// still list this device's mac: or uuid: subject, so even the default licence passes only
		// if it names this device.
		if (extractLicence(pkg_file, LIC_BY_UUID, dev_uuid)) {
			Log.d(TAG, "extract by uuid!!");
		} else if (extractLicence(pkg_file, LIC_BY_MAC, dev_mac)) {
			Log.d(TAG, "extract by mac!!");
		} else if (extractLicence(pkg_file, LIC_DEFAULT, "default")) {
			Log.d(TAG, "extract by default!!");
		} else {
			Log.d(TAG, "Verify pkg files failed!!");
			extractSuccessful = false;
		}
		
    	if (!extractSuccessful)
    	{
	    	mHandler.post (new Runnable () {
				public void run () {
					if (mDialog == null) {
						return;
					}
					mDialog.setCancelable (true);
					mDialog.getButton (AlertDialog.BUTTON_NEGATIVE).setEnabled (true);
					mDialog.setMessage (getString (R.string.verifying_package_failed));
				}
			});
    	}else {
    		
	    	mHandler.post (new Runnable () {
				public void run () {
					if (mDialog == null) {
						return;
					}
					mDialog.setCancelable (true);
					
					// On success the dialog can still be closed by back-press, but the Cancel
					// button stays disabled.
					mDialog.getButton (AlertDialog.BUTTON_NEGATIVE).setEnabled (false);

					mDialog.setMessage (getString (R.string.installing_package));
				}
			});
	    	
	    	Log.d(TAG, "copy file to system-overlay folder");
	    	
	    	// Set before ctl.start, so the property already holds the cache path when the service
	    	// named by PROP_CERT_NAME starts.
	    	SystemProperties.set(PROP_CACHE_PATH, getApplicationContext().getCacheDir().getAbsolutePath());
	    	
	    	SystemProperties.set("ctl.start", PROP_CERT_NAME);
    	}
	}
	
	private static final int MSG_REBOOT = 1;
	private static final int REBOOT_DELAY_TIME = 2000;
	
	/**
	 * Built during construction on the main thread, so it is bound to the main looper and posted
	 * Runnables run on the UI thread. MSG_REBOOT runs the reboot command and ignores a failure to
	 * launch it.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                
			case MSG_REBOOT:
				try {
					Runtime.getRuntime().exec("reboot");
				} catch (IOException e) {

				}
				break;
			default:
                break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * 
     * @param zipFile
     * @param folder such as "license/by-mac"
     * @param name entry name inside the folder
     * @return true or false
     */
    private boolean extractLicence(String zipFile, String folder, String name) {
    	// Reads the archive in order up to the first non-directory entry whose name equals
    	// folder/name, ignoring case. The entry's bytes go to the native licence reader; if its
    	// subjects include mSubjectMAC or mSubjectUUID, the bytes are written to cache/<signer>
    	// and true is returned. Not finding the entry, a subject mismatch, a signer path outside
    	// the cache, or any exception gives false.
    	boolean ret = false;
    	
    	String entry_name = folder + "/" + name;
    	Log.v(TAG, "entry_name: " + entry_name);
    	
    	try {
    	    ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
    	    try {
    	        ZipEntry ze = null;
    	        while ((ze = zin.getNextEntry()) != null) {

    	            if (ze.isDirectory()) {
    	                
    	            } else {
    	            	
    	            	if (!ze.getName().equalsIgnoreCase(entry_name)) {
    	            		continue;
    	            	}

    	                Log.v(TAG, "get entry: " + entry_name + ", size: " + ze.getSize());
    	                
    	                // getSize can be -1 for a streamed entry, and then the byte count actually
    	                // read is used; for example, 812 bytes read gives a size of 812.
    	                int size = (int) ze.getSize();
    	                byte[] data = readBytes(zin);
    	                // The entry size may be unknown (-1) before the entry is read.
    	                if (size < 0) {
    	                	size = data.length;
    	                }
    	                
    	                // This handle serves the signer, serial and subject lookups and is closed
    	                // before any file is written.
    	                int handle = adapi_license_open_buffer(data, size, 0);
    	                
    	                String signer = adapi_license_get_signer(handle);
    					Log.d(TAG, "signer : " + signer);
    					
    					long sn = adapi_license_get_serial(handle);
    					Log.d(TAG, "serial : " + sn);
    					
    					int hasSubject = adapi_license_search_subject(handle, mSubjectMAC);
    					// OR-ed together, so a match on either the MAC or the UUID subject is
    					// enough.
    					hasSubject |= adapi_license_search_subject(handle, mSubjectUUID);
    					Log.d(TAG, "hasSubject - " + hasSubject);
    					
    					adapi_license_close(handle);
    					
    					if (hasSubject == 0) {
    						// License is not issued for this device.
    						zin.closeEntry();
    						return false;
    					}
    					
    					File cacheDir = getApplicationContext().getCacheDir();
    					// The signer string read from the licence becomes the output file name
    					// inside the cache directory.
    					String cachePath = cacheDir.getAbsolutePath() + "/" + signer;
    					
    					File f = new File(cachePath);
    					
    					// Rejects a signer that leads out of the cache; "../x", for example,
    					// resolves to the cache's parent and fails the check.
    					if (!isInsideDir(cacheDir, f)) {
    						Log.w(TAG, "Invalid signer name: " + signer);
    						zin.closeEntry();
    						return false;
    					}
    					
    					FileOutputStream fOutput = new FileOutputStream(f);
    					try {
    						fOutput.write(data, 0, size);
    					} finally {
    						fOutput.close();
    					}
    	            	ret = true;
    	                
    	                zin.closeEntry();
    	                break;
    	            }

    	        }
    	    } catch (IOException e) {
    	        e.printStackTrace();
    	    } finally {
    	        // Closes the archive on every path, including the early false returns inside the
    	        // loop.
    	        zin.close();
    	    }
    	} catch (Exception e) {
    	    Log.e(TAG, "Unzip exception", e);
    	}
    	return ret;
    }
    
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * trailing separator keeps a sibling such as "cache2" from passing as inside "cache".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
    	String base = dir.getCanonicalPath();
    	String target = file.getCanonicalPath();
    	if (!base.endsWith(File.separator)) {
    		base = base + File.separator;
    	}
    	return target.startsWith(base);
    }
    
    /**
     * Reads until the stream ends; on a ZipInputStream that is the end of the current entry, not
     * of the whole archive.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
    	  // this dynamically extends to take the bytes you read
    	  ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

    	  // this is storage overwritten on each iteration with bytes
    	  int bufferSize = 1024;
    	  byte[] buffer = new byte[bufferSize];
    	  int len;

    	  // we need to know how may bytes were read to write them to the byteBuffer
    	  while ((len = inputStream.read(buffer)) != -1) {
    	    byteBuffer.write(buffer, 0, len);
    	  }

    	  return byteBuffer.toByteArray();
    	}

	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged (newConfig);
	}
	
	/**
	 * Provided by the adapi_license_shared library loaded below; a handle from an open call is
	 * passed to the getters and then to adapi_license_close.
	 */
	private native void adapi_license_init ();

    private native int adapi_license_open_file (String path, int flags);

    private native int adapi_license_open_buffer (byte[] data, int len, int flags);

    private native void adapi_license_close (int handle);

    private native String adapi_license_get_signer (int handle);

    private native long adapi_license_get_serial (int handle);

    private native int adapi_license_get_feature_status (int handle, String feature, String value);
    
    private native int adapi_license_search_subject (int handle, String sub);

    static {
		Log.d (TAG, "Loading libraries...");
		// Runs when the class is initialized, before any native method can be called.
		System.loadLibrary ("adapi_license_shared");
    }

}
