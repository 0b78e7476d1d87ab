/*
 * Runs cog installs and uploads in the background. The action of each start intent picks the job,
 * and the file path comes from the intent's data URI. Installing unpacks a .cog archive into a new
 * folder under the external gears directory, reads its data.xml into a map and records it as a row
 * through DbHelper. Uploading packs a gear folder into a .cog with Gear.gearToCog, posts it as
 * multipart form data, and writes the returned online id back into the gear's data.xml. Each task
 * shows a start notification, replaces it with a result notification under the same id, then stops
 * the service.
 */
package com.elrovex.gearbox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class CogService extends Service {
	private final IBinder mBinder = new LocalBinder();
	private NotificationManager mNm;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mNm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("PaulsScriptService", "Received start id " + startId + ": " + intent);
		// A null intent arrives when the system restarts this sticky service after its process was
		// killed; there is no job to resume, so that start is dropped.
		if (intent == null) { stopSelf(startId); return START_NOT_STICKY; }
		
		// Both actions take the path from a file URI as given, and a task starts only if that path
		// exists; otherwise the request is ignored without any notice.
		if (intent.getAction().equals("com.elrovex.gearbox.INSTALL_COG")) {
			File cogFile = new File(intent.getData().getPath());
			if (cogFile.exists()) new InstallCogTask().execute(cogFile);
		}
		if (intent.getAction().equals("com.elrovex.gearbox.UPLOAD_COG")) {
			File cogFolder = new File(intent.getData().getPath());
			if (cogFolder.exists()) new UploadCogTask().execute(cogFolder);
		}
		
		// We want this service to continue running until it is explicitly stopped, 
		// so return sticky.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Class for clients to access.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with
	 * IPC.
	 */
	public class LocalBinder extends Binder {
		CogService getService() {
			return CogService.this;
		}		
	}
	
	/**
	 * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker; the
	 * map built in the background is what onPostExecute stores.
	 */
	private class InstallCogTask extends AsyncTask<File, Integer, HashMap<String, String>> {
		/**
		 * Both the in-progress and the finished notification use this id, so the second replaces
		 * the first; the upload task uses 2, so both jobs can show at once.
		 */
		private int NOTIF_ID = 1;
	     @Override
	     protected void onPreExecute() {
	    	 showNotification(NOTIF_ID, getString(R.string.notif_title),getString(R.string.notif_message_install));
	    	 super.onPreExecute();
	     }
	     
	     @Override
	     protected HashMap<String, String> doInBackground(File... files) {
	 		// A random UUID names the new gear folder, so installing the same archive twice gives
	 		// two separate folders and two rows with different gearid values.
	 		String gearid = UUID.randomUUID().toString();
	    	File gearFolder = new File(Environment.getExternalStorageDirectory(), getPackageName() + "/" + "gears" + "/" + gearid);
	 		Utils.createDirectoryOnExternalStorage(getPackageName() + "/" + "gears" + "/" + gearid);
	 		
	 		// Unpacking happens only when every entry lands inside the new folder; otherwise the
	 		// folder stays empty, getXmlData finds no data.xml and returns an empty map, and only
	 		// gearid is added to it.
	 		if (entriesStayInside(files[0], gearFolder)) Utils.unzipFile(files[0].getPath(), gearFolder.getPath());
	 		
	     	HashMap<String,String> cogMap = Gear.getXmlData(gearFolder);
	     	cogMap.put("gearid", gearid);
	     	return cogMap;
	     }
	     
	     @Override
	     protected void onProgressUpdate(Integer... progress) {

	     }

	     @Override
	     protected void onPostExecute(HashMap<String, String> cogMap) {
	    	 // Keys that data.xml does not contain come back from the map as null arguments here.
	    	 DbHelper mDbHelper = new DbHelper(CogService.this);
	    	 mDbHelper.open();
	    	 mDbHelper.addCog(cogMap.get("gearid"), 
					cogMap.get("onlineid"),
					cogMap.get("name"),
					cogMap.get("version"),
					cogMap.get("regex"),
					cogMap.get("description"));
	    	 mDbHelper.close();
	    	 
	    	 showNotification(NOTIF_ID, 
	    			getString(R.string.notif_title),
	    			getString(R.string.notif_message_installed));
	    	 stopSelf();
	     }
	 }
	
	/**
	 * The result is true only when the server returned a 13-character id and, if that id differs
	 * from the stored one, data.xml was rewritten with it.
	 */
	private class UploadCogTask extends AsyncTask<File, Integer, Boolean> {
		private int NOTIF_ID = 2;
	     @Override
	     protected void onPreExecute() {
	    	 showNotification(NOTIF_ID, getString(R.string.notif_title),getString(R.string.notif_message_upload));
	    	 super.onPreExecute();
	     }
	     
	     @Override
	     protected Boolean doInBackground(File... files) {
	    	 File gearFolder = files[0];
	    	 // gearToCog works on a temp copy with the online id and settings blanked, so the
	    	 // original folder keeps its data and is read just below for the form fields.
	    	 File cogFile = Gear.gearToCog(gearFolder);
	    	 if (cogFile == null) return false;
	    	 HashMap<String,String> cogMap = Gear.getXmlData(gearFolder);
	    	
	    	 String response = ""; 
	    	 String urlServer = "http://uploads.example/gb/submit_gear.php";
		     
		     String pathToOurFile = cogFile.getPath();

		     int bytesRead, bytesAvailable, bufferSize;
		     byte[] buffer;
		     // Caps each read chunk at 1*1024*1024 = 1048576 bytes.
		     int maxBufferSize = 1*1024*1024;

		     try {
		         FileInputStream fileInputStream = new FileInputStream(cogFile);

		         URL url = new URL(urlServer);
		         HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		         // Allow Inputs & Outputs
		         connection.setDoInput(true);
		         connection.setDoOutput(true);
		         connection.setUseCaches(false);

		         connection.setRequestProperty("Connection", "Keep-Alive");
		         // The boundary "*****" must match every part separator written below, including
		         // the closing one that ends with two hyphens.
		         connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");

		         // Enable POST method
		         connection.setRequestMethod("POST");
		         
		    	 // Form values come from the stored preferences and the gear's data.xml; a key
		    	 // that is missing is sent as the text null, because string concatenation turns a
		    	 // null into "null".
		    	 HashMap<String,String> postData = new HashMap<String,String>();
		    	 SharedPreferences settings = getSharedPreferences("com.elrovex.gearbox", MODE_PRIVATE);
		    	 String userAccount = settings.getString("userAccount", "");
		    	 postData.put("author", userAccount);
		    	 postData.put("name", cogMap.get("name"));
		    	 postData.put("description", cogMap.get("description"));
		    	 postData.put("onlineid", cogMap.get("onlineid"));

		    	 // HashMap iteration order is unspecified, so the four text parts may appear in
		    	 // any order before the file part.
		    	 Iterator<String> keyIter = postData.keySet().iterator();
		    	 
		    	 String post_text = "";

		    	 while (keyIter.hasNext()) {
		    		 String key = keyIter.next();
		    		 // Each text part is a boundary line, a Content-Disposition line naming the
		    		 // field, a blank line, then the value followed by CRLF.
		    		 post_text += "--" + "*****" + 
		    		 				"\r\n" + "Content-Disposition: form-data; name=\"" + key + "\"" +
		    		 				"\r\n\r\n" + postData.get(key) + "\r\n" ;
		    	 }
		         
		         DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream() );
		         outputStream.writeBytes(post_text);

		         String twoHyphens = "--";
		         String boundary = "*****";
		         String lineEnd = "\r\n";
		         outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		         // The filename sent is the full local path of the .cog in the saved folder.
		         outputStream.writeBytes("Content-Disposition: form-data; name=\"cogfile\";filename=\"" + pathToOurFile + "\"" + lineEnd);
		         outputStream.writeBytes(lineEnd);

		         // create a buffer of maximum size
		         bytesAvailable = fileInputStream.available();
		         bufferSize = Math.min(bytesAvailable, maxBufferSize);
		         buffer = new byte[bufferSize];

		         // read file and write it into form...
		         bytesRead = fileInputStream.read(buffer, 0, bufferSize);

		         // Copies the archive in chunks sized by what available() reports, at most 1 MiB
		         // each, and stops when read returns 0 or -1.
		         while (bytesRead > 0)
		         {
		           outputStream.write(buffer, 0, bytesRead);
		           bytesAvailable = fileInputStream.available();
		           bufferSize = Math.min(bytesAvailable, maxBufferSize);
		           bytesRead = fileInputStream.read(buffer, 0, bufferSize);
		         }

		         outputStream.writeBytes(lineEnd);

		         // Upload POST Data
		         outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

		         InputStreamReader in = new InputStreamReader(connection.getInputStream());

		         // The server answers with the 13-character online id.
		         char[] charbuff = new char[13];
		         int length = 0, count;
		         while (length < 13 && (count = in.read(charbuff, length, 13 - length)) != -1) length += count;
		         response = new String(charbuff, 0, length);
		         in.close();

		         fileInputStream.close();
		         outputStream.flush();
		         outputStream.close();
		     }
		     catch (Exception e)
		     {
		    	 //Looks like there was a problem.
		     }
		    // Any exception above leaves response empty, so a failed connection and a shorter
		    // reply both fail this length check and report failure.
		    if (response.length() != 13) return false;
		    else {
		    	// When the ids match, data.xml already holds this one. A new id is written back by
		    	// replacing the text of the first onlineid element and serializing the DOM over
		    	// the same file.
		    	if (!response.equals(cogMap.get("onlineid"))) {
		    		File datafile = new File (gearFolder, "data.xml");
			    	try {
						Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(datafile);
			    		doc.getElementsByTagName("onlineid").item(0).setTextContent(response);
				    	
			    		TransformerFactory factory = TransformerFactory.newInstance();
			    		Transformer transformer = factory.newTransformer();
			    		DOMSource source = new DOMSource(doc);
			    		StreamResult result = new StreamResult(datafile);
			    		transformer.transform(source, result);
		    	
			    	} catch (Exception e) {
		    	    	e.printStackTrace();
		    	    	return false;
			    	}
		    	}
		    }
		    return true;
		}
		     
	     @Override
	     protected void onProgressUpdate(Integer... progress) {

	     }

	     @Override
	     protected void onPostExecute(Boolean result) {
	    	 // Chooses the result text; both outcomes reuse NOTIF_ID 2, so the upload-in-progress
	    	 // notice is replaced.
	    	 int resultRes = R.string.notif_message_uploaded;
	    	 if (!result) resultRes = R.string.notif_message_uploadfailed;
	    	 showNotification(NOTIF_ID, 
	    			getString(R.string.notif_title),
	    			getString(resultRes));
	    	 stopSelf();
	     }
	 }
	
	/**
	 * Resolves the target folder and each entry's path to canonical form, which collapses ..
	 * segments and symlinks. An entry counts as inside if it is the folder itself or lies under
	 * base plus a separator. For base /sdcard/p/gears/g, the entry ../x resolves to
	 * /sdcard/p/gears/x and the method returns false. The separator also rejects a sibling such as
	 * /sdcard/p/gears/g2. An unreadable or non-zip archive throws IOException, which also gives
	 * false.
	 */
	private boolean entriesStayInside(File archive, File folder) {
		try {
			ZipFile zipFile = new ZipFile(archive);
			try {
				String base = folder.getCanonicalPath();
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					String path = new File(folder, entries.nextElement().getName()).getCanonicalPath();
					if (!path.equals(base) && !path.startsWith(base + File.separator)) return false;
				}
			} finally {
				// Closing in finally releases the archive even when the loop returns false early.
				zipFile.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * The ticker is always the app title, whatever title is passed. Tapping the notification opens
	 * MainActivity, and FLAG_AUTO_CANCEL removes it; posting again with an id already shown
	 * replaces that notification.
	 */
	private void showNotification(int notif_id, String title, String message) {
		CharSequence tickerText = getString(R.string.notif_title);
        Notification notification = new Notification(R.drawable.icon, tickerText,
                System.currentTimeMillis());
        // The PendingIntent to launch our activity if the user selects this notification
        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, title, message, contentIntent);

        // Send the notification.
        mNm.notify(notif_id, notification);
    }

}
