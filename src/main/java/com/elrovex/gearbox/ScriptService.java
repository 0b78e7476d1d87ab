/*
 * Runs Python scripts as child processes from a foreground service and keeps track of the ones
 * still alive. A start intent with a script path and display name goes to a background task. That
 * task starts a local scripting proxy, builds the interpreter environment and launches the
 * process; the new process then joins mScriptProcesses on the main thread. When a process ends,
 * its callback shuts down its proxy and posts to mHandler, which drops dead processes, refreshes
 * any attached ProcessAdapter and stops the service once the list is empty. Clients in the same
 * process bind through LocalBinder to reach the service and its list.
 */
package com.elrovex.gearbox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.android.python27.process.MyScriptProcess;
import com.googlecode.android_scripting.AndroidProxy;
import com.googlecode.android_scripting.ForegroundService;
import com.googlecode.android_scripting.NotificationIdFactory;
import com.googlecode.android_scripting.interpreter.InterpreterConfiguration;
import com.googlecode.android_scripting.jsonrpc.RpcReceiverManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ScriptService extends ForegroundService {
	
    /**
     * The superclass constructor, showNotification and onDestroy all use this one id, so the
     * notification that is posted is the same one that gets cancelled.
     */
    private static final int NOTIFICATION_ID = NotificationIdFactory.create();
	/**
	 * Static so that getAppContext works without a service reference; onCreate sets it and nothing
	 * in this class clears it.
	 */
	private static Context context = null;
	private NotificationManager mNM;
	private ProcessAdapter mAdapter;
	/**
	 * Only the main thread touches this list: onPostExecute adds to it and the handler prunes it,
	 * so adds and iteration never overlap.
	 */
	public List<MyScriptProcess> mScriptProcesses = new ArrayList<MyScriptProcess>();
    private Handler mHandler;
    private final IBinder mBinder = new LocalBinder();
    /**
    * Binder handed to clients running in the same process.
    */
   public class LocalBinder extends Binder {
       ScriptService getService() {
           return ScriptService.this;
       }
   }

    public ScriptService() {
        super(NOTIFICATION_ID);
    }
    
	@Override
    public IBinder onBind(Intent intent){
    	return mBinder;
    }
	
	/**
	 * Each time the handler prunes the process list it refreshes this adapter; when it is null,
	 * nothing is refreshed.
	 */
	public void setAdapter(ProcessAdapter adapter){
		mAdapter = adapter;
	}
    
    /**
     * Returns the application context stored when the service was created.
     * @return The application context, or null if the service has not been created.
     */
    public static Context getAppContext() { return context; }

    /** {@inheritDoc} */
    protected Notification createNotification() {
    	Notification notification = new Notification(R.drawable.icon, getString(R.string.notif_title), System.currentTimeMillis());
    	PendingIntent contentIntent = PendingIntent.getService(this, 0, new Intent(), 0);
    	notification.setLatestEventInfo(this, getString(R.string.notif_title), getString(R.string.notif_message), contentIntent); 
    	return notification;
    }

    private RpcReceiverManager mFacadeManager;
    
    /**
     * The first call takes the first manager from mProxy's factory and caches it; later calls
     * return the cached manager without asking the factory again.
     */
    RpcReceiverManager getRpcReceiverManager() throws InterruptedException {
    	  if (mFacadeManager == null) {
    	      mFacadeManager = mProxy.getRpcReceiverManagerFactory().getRpcReceiverManagers().get(0);
    	  }
    	  
    	  return mFacadeManager;
    	}
    
    private AndroidProxy mProxy;
    /**
     * Stores the application context, shows the service notification and sets up the handler
     * that drops finished script processes and stops the service when none are left.
     */
    public void onCreate() {
    	super.onCreate();
    	context = getApplicationContext();
    	mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    	showNotification();
    	
    	// The Handler is built without a Looper argument, so it runs on the thread that ran
    	// onCreate, the main thread. Every message triggers a full sweep whatever its content, so
    	// one empty message per finished script is enough.
    	mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	Iterator<MyScriptProcess> itr = mScriptProcesses.iterator();
            	while(itr.hasNext()){
            		MyScriptProcess scriptProcess = itr.next();
            		if(!scriptProcess.isAlive()){
            			// Removing through the iterator keeps the loop from throwing
            			// ConcurrentModificationException.
            			itr.remove();
            		}
            	}
            	
            	if(mAdapter != null){
            		mAdapter.notifyDataSetChanged();
            	}

    			if(mScriptProcesses.size() <= 0){
                	stopSelf();
                }
            }
        };
        
    	
    }

    /**
     * Only a START_GEAR intent that carries extras launches a script; every other intent is only
     * logged. START_STICKY asks the system to recreate the service after it is killed, and then it
     * delivers a null intent.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("PaulsScriptService", "Received start id " + startId + ": " + intent);
        
        // The intent is null when the system restarts the sticky service.
        if(intent != null && "com.elrovex.gearbox.START_GEAR".equals(intent.getAction())){
        	Bundle bundle = intent.getExtras();
        	if(bundle != null){
        		// The scriptFile extra must be present, because File's constructor throws
        		// NullPointerException for a null path.
        		File scriptFile = new File(bundle.getString("scriptFile"));
                if(scriptFile.exists()){
                	// The path and the name travel as the task's varargs in this fixed order, and
                	// doInBackground reads them back as strings[0] and strings[1].
                	String[] strings = new String[2];
                	strings[0] = scriptFile.getAbsolutePath();
                	strings[1] = bundle.getString("name");
                    new ScriptTask().execute(strings);
                }else{
                	 Toast.makeText(this, "Script file was not found.", Toast.LENGTH_SHORT).show();
                }
        	}
        	
        }

        return START_STICKY;
    }

    /**
     * Cancels the service notification.
     */
    public void onDestroy() {
    	// Only the notification is cancelled; processes still held in mScriptProcesses are left as
    	// they are.
    	mNM.cancel(NOTIFICATION_ID);
    }

    /**
     * Creates and displays a notification for this service.
     */
    private void showNotification() {
    	
    	mNM.notify(NOTIFICATION_ID, createNotification());
    }
    
    /**
     * doInBackground runs on a worker thread, while onPostExecute runs on the main thread, so the
     * process is added on the same thread that the handler prunes on.
     */
    private class ScriptTask extends AsyncTask<String, Integer, MyScriptProcess> {
		@Override
		protected MyScriptProcess doInBackground(String... strings) {
			File scriptFile = new File(strings[0]);
			String nicename = strings[1];
			
			InterpreterConfiguration interpreterConfiguration = null;
			
			ArrayList<String> args = new ArrayList<String>();
		    // The interpreter receives the script path followed by --foreground as its arguments.
		    args.add(scriptFile.getPath());
		    args.add("--foreground");
		    
			File pythonBinary = new File(getFilesDir().getAbsolutePath() + "/python/bin/python");
		    
		    HashMap<String, String> environmentVariables = new HashMap<String, String>();
		    // Colon-separated entries give the module search order: the extras folder on external
		    // storage first, then lib-dynload, then the standard library under the app's private
		    // python directory.
		    environmentVariables.put("PYTHONPATH", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/files/extras/python" + ":" + getFilesDir().getAbsolutePath() + "/python/lib/python2.6/lib-dynload" + ":" + getFilesDir().getAbsolutePath() + "/python/lib/python2.6");
		    environmentVariables.put("TEMP", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/files/extras/tmp");
		    environmentVariables.put("PYTHONHOME", getFilesDir().getAbsolutePath() + "/python");
		    // Lets the interpreter load shared libraries from the private lib and lib-dynload
		    // folders.
		    environmentVariables.put("LD_LIBRARY_PATH", getFilesDir().getAbsolutePath() + "/python/lib" + ":" + getFilesDir().getAbsolutePath() + "/python/lib/python2.6/lib-dynload");
		    
		    // Each script gets its own proxy, which is started before launch and shut down only by
		    // that script's exit callback.
		    AndroidProxy proxy = new AndroidProxy(ScriptService.this, null, true);
		    proxy.startLocal();
		    // The Runnable is the exit callback: it shuts down this script's proxy and posts an
		    // empty message so that mHandler prunes the list. The script's own folder becomes the
		    // working directory.
		    return MyScriptProcess.launchScript(scriptFile, nicename, interpreterConfiguration, proxy, new Runnable(){
		      	public void run() {
				proxy.shutdown();
		            mHandler.sendMessage(mHandler.obtainMessage());
				
		        }}, scriptFile.getParent(), Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName(), args, environmentVariables, pythonBinary);    
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(MyScriptProcess result) {
			mScriptProcesses.add(result);
		}
    }
    
}
