/*
 * Matches spoken text from a broadcast against each stored gear's regex and starts the first
 * matching gear's main.py through ScriptService. Rows are checked in cursor order, so the earliest
 * matching row wins.
 */
package com.elrovex.gearbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;

public class VoiceCommandReceiver extends BroadcastReceiver{
	Context mContext;
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		String spokenText = intent.getStringExtra("spokenText");
		DbHelper mDbHelper = new DbHelper(mContext);
		mDbHelper.open();
		Cursor c = mDbHelper.fetchGears();
		while(c.moveToNext()){
			String regex = c.getString(c.getColumnIndex("regex"));
			// String.matches needs the whole text to match, so "lights on" does not match the
			// pattern "lights".
			if(spokenText.matches(regex)){
				String gearID = c.getString(c.getColumnIndex("gearid")); 
    			// The path is external storage/package/gears/gearid/main.py, which ScriptService
    			// checks exists before it launches the script.
    			File gearFile = new File(Environment.getExternalStorageDirectory(), mContext.getPackageName() + "/" + "gears" + "/" + gearID + "/" + "main.py");
    			
	    		Intent mIntent = new Intent(mContext, ScriptService.class);
	        	mIntent.setAction("com.elrovex.gearbox.START_GEAR");
	        	mIntent.putExtra("scriptFile", gearFile.getAbsolutePath());
	        	mIntent.putExtra("name", c.getString(c.getColumnIndex("name")));
	    		mContext.startService(mIntent);
				break;
			}
		}
		c.close();
		mDbHelper.close();
	}

}
