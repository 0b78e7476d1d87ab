/*
 * Shows the installed gears from the database as a list and routes user actions on them to other
 * activities and to CogService or ScriptService. Until the private "installed" preference is true
 * it only hands off to InstallerActivity and finishes, without building the list. A VIEW intent,
 * at launch or through onNewIntent, offers to download and install a cog from its URI.
 * Long-pressing a gear offers settings, upload or delete, and upload first needs a stored Google
 * account name that still exists on the device. Tapping a gear starts its main.py through
 * ScriptService.
 */
package com.elrovex.gearbox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;

import java.io.File;

public class MainActivity extends ListActivity {

	/**
	 * Kept as a field so deleteGear can requery it after a row is removed; startManagingCursor
	 * ties its lifecycle to this activity.
	 */
	Cursor gearsCursor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Nothing below runs until the flag is true, and finish() removes this instance so back
		// does not land on an unbuilt screen.
		if (!this.isInstalled()) {
			Intent intent = new Intent(this, InstallerActivity.class);
			startActivity(intent);
			finish();
		} else {
			handleIntent(getIntent());
			DbHelper mDbHelper = new DbHelper(this);
			mDbHelper.open();
			gearsCursor = mDbHelper.fetchGears();
			startManagingCursor(gearsCursor);		
			// Column names map in order onto the two TextViews of each row; the cursor must also
			// carry _id for SimpleCursorAdapter and gearid for the menu and click handlers.
			String[] from = { "name", "description"};
			int[] to = { R.id.gear_name, R.id.gear_descrip};
			SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(this, R.layout.list_item_gear, gearsCursor, from, to);		
			this.setListAdapter(mAdapter);
		
			ListView lv = getListView();
			registerForContextMenu(lv);
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Add gear...");
			final CharSequence[] items = {"Search online", "From file (.cog)"};
			// The item index is the position in items: 0 opens online search and 1 opens the file
			// browser; case 1 is last, so it needs no break.
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	switch (item) {
			    		case 0: //search online
			    			startActivity(new Intent(MainActivity.this, SearchOnlineActivity.class));
			    			break;
			    		case 1: //from file.

		        	        startActivity(new Intent(MainActivity.this, FileBrowser.class));

			    	}
			    }
			});
			// Built once here and reused for every tap on the new-gear row.
			final AlertDialog alert = builder.create();
			
			final RelativeLayout rl_newgear = (RelativeLayout)findViewById(R.id.rl_newgear);
			rl_newgear.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View arg0) {
					alert.show();
					
				}
			});
			
			ImageView searchIcon = (ImageView)findViewById(R.id.searchIcon);
			searchIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intent = new Intent(MainActivity.this, SearchOnlineActivity.class);
					startActivity(intent);
				}
			});
		}
	}
	@Override
    protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	/**
	 * Only ACTION_VIEW intents prompt; an intent with no action makes getAction() return null, the
	 * NullPointerException is caught and nothing is shown.
	 */
	private void handleIntent(Intent intent) {
		try {
			if (intent.getAction().equals(Intent.ACTION_VIEW)) {
				final Uri cogUri = intent.getData();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setTitle("Install gear");
				builder.setMessage("Download and install the gear from " + cogUri + "?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent mIntent = new Intent(MainActivity.this, CogService.class); //download and install a new cog file
						mIntent.setAction("com.elrovex.gearbox.INSTALL_COG");
						mIntent.setData(cogUri);
						// The URI goes on unchanged as intent data; CogService does the download
						// and install under the INSTALL_COG action.
						startService(mIntent);
					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		} catch (NullPointerException e) {
			//nothing intended
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.gear_item, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  boolean returnVal = true;
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      // With a cursor adapter the item at a position is the shared cursor moved to that row, so
      // gearid is read from it straight away.
      Cursor newCursor = (Cursor) this.getListView().getItemAtPosition(info.position);
      String gearId = newCursor.getString(newCursor.getColumnIndex("gearid"));
	  switch (item.getItemId()) {
	    case R.id.settings:
	      Intent intent = new Intent(this, GearSettingsActivity.class);
	      intent.putExtra("gearid", gearId);
	      startActivity(intent);
	      break;
	    case R.id.upload:
	    	handleUpload(gearId);
	      break;
	    case R.id.delete:
	      // Delete takes the position, not gearId, because it rereads _id, name and gearid from
	      // the row itself.
	      deleteGear(info.position);
	      break;
	    default:
	      returnVal = super.onContextItemSelected(item);
	      break;
	  }
	  return returnVal;
	}
	
	/**
	 * Upload starts at once only when the saved name is non-empty and still matches a Google
	 * account on the device; a stale name is cleared first, then the picker is shown.
	 */
	private void handleUpload(String gearId) {
		SharedPreferences prefs = this.getSharedPreferences("com.elrovex.gearbox", MODE_PRIVATE);
		String userAccount = prefs.getString("userAccount","");
		if (userAccount.length() > 0 && deviceHasAccount(userAccount)) {
			launchUploadCogService(gearId);
		} else {
			if (userAccount.length() > 0) { saveUserAccount(""); }
			showAccountDialog(gearId);
		}
	}
	
	private void saveUserAccount(String userAccount) {
		SharedPreferences settings = this.getSharedPreferences("com.elrovex.gearbox", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("userAccount", userAccount);
		editor.commit();	
	}
	
	/**
	 * Picking an account saves it and calls handleUpload again, which now finds it and launches
	 * the upload; with an empty gearId the choice is only saved. With no Google accounts the
	 * dialog lists nothing.
	 */
	private void showAccountDialog(final String gearId) {
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccountsByType("com.google");
		final String[] accountnames = new String[accounts.length];
		int i;
		for (i=0;i<accounts.length;i++) {
			accountnames[i] = accounts[i].name;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Upload as...");
		builder.setItems(accountnames, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	saveUserAccount(accountnames[item]);
		    	if (gearId.length() > 0) {
		    		handleUpload(gearId);
		    	}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  boolean returnVal = true;
	  switch (item.getItemId()) {
	    // The options menu adds only the running-gears screen; any other item goes to the
	    // framework.
	    case R.id.running:
	      Intent intent = new Intent(this, RunningGearsActivity.class);
	      startActivity(intent);
	      break;
	    default:
	      returnVal = super.onOptionsItemSelected(item);
	      break;
	  }
	  return returnVal;
	}
	
	/**
	 * CogService receives the gear's folder as a file URI under the UPLOAD_COG action.
	 */
	private void launchUploadCogService(String gearId) {
		Intent intent = new Intent(MainActivity.this, CogService.class); //upload the gear folder
		intent.setAction("com.elrovex.gearbox.UPLOAD_COG");
		File gearFolder = Gear.getFolder(gearId);
		intent.setData(Uri.fromFile(gearFolder));
		startService(intent); //launch the upload service	
	}
	
	/**
	 * Exact, case-sensitive match against every Google account name; returns false when the device
	 * has none.
	 */
	private boolean deviceHasAccount(String userAccount) {
		boolean found = false;
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccountsByType("com.google");
		for (Account account : accounts) {
	        if (account.name.equals(userAccount)) {
	        	found = true;
	            break;
	        }
	    }
		return found;
	}
	
	/**
	 * Asks for confirmation, then removes both the gear's folder on external storage and its
	 * database row, and requeries the list cursor so the row disappears.
	 */
	private void deleteGear(int position) {
        //Get strings from the list item for use in the alert dialog
        Cursor newCursor = (Cursor) this.getListView().getItemAtPosition(position);
        // Copied into final locals so the click handler can use them later without reading the
        // cursor again.
        final String _id = newCursor.getString(newCursor.getColumnIndex("_id"));
        final String gearName = newCursor.getString(newCursor.getColumnIndex("name"));
        final String gearId = newCursor.getString(newCursor.getColumnIndex("gearid"));
   
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.stat_sys_warning);
        builder.setTitle("Confirm Delete");
        builder.setMessage("Are you sure you want to delete " + gearName + "?");
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Folder layout is external storage / package name / gears / gearid, the
                        // same one onListItemClick uses for main.py.
                        File gearFolder = new File(Environment.getExternalStorageDirectory(), getPackageName()+"/gears/"+gearId);
                       
                        Utils.deleteDir(gearFolder);   

                        DbHelper mDbHelper = new DbHelper(MainActivity.this);
                        mDbHelper.open();
           				// The row is deleted by _id, and the helper is closed before the requery
           				// reloads the list from the updated table.
           				mDbHelper.deleteCog(_id);
                        mDbHelper.close();
                        gearsCursor.requery();

                }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                }
        });
        AlertDialog alert = builder.create();
        alert.show();
	}

	/**
	 * Defaults to false, so a fresh install or cleared app data always goes to the installer
	 * first.
	 */
	private boolean isInstalled() {
		SharedPreferences prefs = this.getSharedPreferences("com.elrovex.gearbox", MODE_PRIVATE);
		return prefs.getBoolean("installed", false);
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Cursor newCursor = (Cursor) l.getItemAtPosition(position);
        String gearID = newCursor.getString(newCursor.getColumnIndex("gearid"));
        String gearName = newCursor.getString(newCursor.getColumnIndex("name"));
        
    	// Each gear's entry point is main.py in its folder; ScriptService gets its absolute path
    	// and the gear name under START_GEAR.
    	File gearFile = new File(Environment.getExternalStorageDirectory(), getPackageName()+"/"+"gears"+"/"+gearID+"/main.py");
        Intent intent = new Intent(MainActivity.this, ScriptService.class);
        intent.setAction("com.elrovex.gearbox.START_GEAR");
        intent.putExtra("scriptFile", gearFile.getAbsolutePath());
        intent.putExtra("name", gearName);
        startService(intent);
        super.onListItemClick(l, v, position, id);
    }
}
