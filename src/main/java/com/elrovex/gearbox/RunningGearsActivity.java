/*
 * Lists the scripts ScriptService is running and kills one when tapped. It binds to the service on
 * start; once connected it wraps the service's own process list in a ProcessAdapter, hands that
 * adapter to the service and redraws it every second. On stop it cancels the redraw, detaches the
 * adapter from the service and unbinds, so the service keeps no reference to a stopped screen.
 */
package com.elrovex.gearbox;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class RunningGearsActivity extends ListActivity {
	public static final String REFRESH_DATA_INTENT = "com.elrovex.gearbox.REFRESH_GEAR_MANAGER";
	ScriptService mService;
	boolean mBound = false;
	ProcessAdapter mAdapter;
	Handler handler = new Handler();
	/**
	 * Reposts itself every 1000 ms so uptime text keeps changing; the loop starts on connection
	 * and runs until onStop removes it.
	 */
	final Runnable refresh = new Runnable() {
	    public void run() {
	    	mAdapter.notifyDataSetChanged();
	    	handler.postDelayed(this, 1000);
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.processes);
		
		TextView view_back = (TextView)findViewById(R.id.view_back);
		view_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	public void refreshList() {
		
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Bind to ScriptService
	    Intent intent = new Intent(this, ScriptService.class);
	    // BIND_AUTO_CREATE creates the service if it is not running, so the screen can open even
	    // when no gear has been started.
	    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    handler.removeCallbacks(refresh);
	    if (mBound) {
	    	mService.setAdapter(null);
	        unbindService(mConnection);
	        mBound = false;
	    }
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className, 
	            IBinder service) {
	        // We've bound to ScriptService, cast the IBinder and get the ScriptService instance
	        ScriptService.LocalBinder binder = (ScriptService.LocalBinder) service;
	        mService = binder.getService();
	        mBound = true;
	        // The adapter wraps the service's list itself, not a copy, so processes the service
	        // adds or removes show at the next redraw.
	        mAdapter = new ProcessAdapter(RunningGearsActivity.this, mService.mScriptProcesses);
	        setListAdapter(mAdapter);
	        mService.setAdapter(mAdapter);
		    handler.postDelayed(refresh, 1000);
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	        mBound = false;
	    }
	};
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		// Position is the same index into the service's list that the adapter drew the row from.
		mService.mScriptProcesses.get(position).kill();

        super.onListItemClick(l, v, position, id);
    }
}
