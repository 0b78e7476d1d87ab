/*
 * Loads gears from a remote server one page at a time and installs the gear the user taps.
 * Scrolling to the end of the list starts AddMoreData, which posts the currentid cursor, appends
 * the returned gears and keeps the server's lastid as the next cursor. A JSON error sets currentid
 * to -1, which ends paging. The loading flag and a footer progress row keep page requests to one
 * at a time. Tapping a row downloads that gear's .cog file into the cache directory and passes it
 * to CogService with the install action.
 */
package com.elrovex.gearbox;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrovex.http.HttpClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchOnlineActivity extends ListActivity implements AbsListView.OnScrollListener{
	
	private String listUrl = "http://www.gearhub.example/gb/list_gears.php";
	/**
	 * Paging cursor sent as currentid: 0 asks for the first page, a lastid from the server asks
	 * for the next one, and -1 after an error turns paging off.
	 */
	private int currentid = 0; 
	/**
	 * onPreExecute sets it and onPostExecute clears it, both on the main thread, so onScroll
	 * cannot start a second request while one is pending.
	 */
	private boolean loading = false;
	List<Gear> gears = new ArrayList<Gear>();
	GearAdapter mAdapter;
	View pb_loading;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.searchonline);
        
        getListView().setOnScrollListener(this);
        
        mAdapter = new GearAdapter(this, gears);
                
		pb_loading = getLayoutInflater().inflate(R.layout.list_item_loading, null);

        
        // The footer is added before setListAdapter and removed afterwards, which leaves the
        // adapter wrapped for footer views; older ListView versions only accept footers added
        // before the adapter is set, and showLoadingBar adds this one again later.
        showLoadingBar(true);
        setListAdapter(mAdapter);
        showLoadingBar(false);
        
        TextView view_back = (TextView) findViewById(R.id.view_back);
        
        view_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The footer row counts in totalItemCount. With first 10 and 8 visible, 10 + 8 >= 18 means
		// the bottom was reached. With an empty list 0 + 0 >= 0 holds, so the first onScroll call
		// after the adapter is set requests the first page.
		if(view.getAdapter() != null && ((firstVisibleItem + visibleItemCount) >= totalItemCount)) {
		      Log.v("SearchOnlineActivity", "Reached Bottom");
		      if(!loading && currentid >= 0) {
		    	  //Load more data
		    	  new AddMoreData().execute();
		      }
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	private class AddMoreData extends AsyncTask<Long, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {
			loading = true;
			showLoadingBar(true);
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Long... longs) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		    // The worker thread reads the cursor here; onScroll does not change it, and no second
		    // task starts while loading is true.
		    nameValuePairs.add(new BasicNameValuePair("currentid", currentid + ""));
			return HttpClient.SendHttpPost(listUrl, nameValuePairs);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {			
	      	 try {
	      		// The response must hold a gears array of objects with these five string fields,
	      		// plus an int lastid; any missing key jumps to the catch.
	      		JSONArray gArray = jsonObject.getJSONArray("gears");
	      		
	      		for(int i = 0; i < gArray.length(); i++){
	      			JSONObject gear = gArray.getJSONObject(i);
	      			Gear newGear = new Gear(gear.getString("gearid"), gear.getString("onlineid"), gear.getString("name"), gear.getString("description"), gear.getString("author"));
	      			gears.add(newGear);
	      		}
	      		
	      		// lastid becomes the next cursor; gears added earlier in the loop stay in the list
	      		// even if this key is missing.
	      		currentid = jsonObject.getInt("lastid");
	      		
	   		} catch (JSONException e) {
	   			e.printStackTrace();
	   			// -1 fails the currentid >= 0 test in onScroll, so no further pages are requested.
	   			currentid = -1;
	   		}
	      	 mAdapter.notifyDataSetChanged();
		     loading = false;
		     showLoadingBar(false);
			
		}
    }
	
	private void showLoadingBar(boolean show){
		if(show){
			getListView().addFooterView(pb_loading);
		}else{
			getListView().removeFooterView(pb_loading);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// This check skips the footer row, which sits at index gears.size() while a page loads.
		if (position < gears.size()) new DownloadAndInstallCog().execute(gears.get(position).gearid);
		super.onListItemClick(l, v, position, id);
	}

	private class DownloadAndInstallCog extends AsyncTask<String, Integer, File> {
		
		@Override
		protected File doInBackground(String... gearid) {
			
			File downloadedCog = null;
			
			try {
				// createTempFile puts a unique part between the prefix and the suffix, so repeat
				// downloads of the same gear never overwrite each other.
				downloadedCog = File.createTempFile("gear" + gearid[0], ".cog", getCacheDir());
			} catch (IOException e1) {
				e1.printStackTrace();
				return null;
			}
			
			try{
				URL url = new URL("http://www.gearhub.example/gb/download_gear.php?gearid=" + gearid[0]);
		        URLConnection connection = url.openConnection();
		        connection.connect();
		
		        int lengthOfFile = connection.getContentLength();
		
		        InputStream input = new BufferedInputStream(url.openStream());
		        OutputStream output = new FileOutputStream(downloadedCog);
		
		        byte data[] = new byte[1024];
		
		        long total = 0;
		        int count;
		        
		        while ((count = input.read(data)) != -1) {
		            total += count;
		            // Percentage of the declared length, for example 512 bytes read of 2048 gives
		            // 25.
		            publishProgress((int)((total * 100) / lengthOfFile));
		            output.write(data, 0, count);
		        }
		
		        output.flush();
		        output.close();
		        input.close();
	    }
		catch (Exception e) 
		{
			// Any failure returns null, so onPostExecute logs the failure instead of starting an
			// install.
			downloadedCog = null;
		}
			
			return downloadedCog;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(File downloadedCog) {
			
			if(downloadedCog != null){
				// This runs on the main thread and passes the downloaded file to CogService as a
				// file Uri in the intent data.
				Intent mIntent = new Intent(SearchOnlineActivity.this, CogService.class);
				mIntent.setAction("com.elrovex.gearbox.INSTALL_COG");
				mIntent.setData(Uri.fromFile(downloadedCog));
				startService(mIntent);
			}else{
				Log.v("download failed", "download failed");
			}
		}
	}

}
