/*
 * Lets the user walk the device file system from / and pick a .cog archive to install.
 * setCurrentFolder lists a folder through the shared filter and puts in a new FileAdapter. Tapping
 * a folder opens it and the back key climbs to the parent. Tapping a file sends an INSTALL_COG
 * intent to CogService with the file as a URI.
 */
package com.elrovex.gearbox;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FileBrowser extends ListActivity {

	FilenameFilter mFilter;
	File rootFolder;
	File currentFolder;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filebrowser);
       
        // Show only folders and .cog files.
        mFilter = new FilenameFilter() {
        	public boolean accept(File dir, String filename) {
        		File newFile = new File(dir, filename);
        		// The suffix match is case-sensitive, so a file ending in .COG is hidden.
        		return newFile.isDirectory() || filename.endsWith(".cog");
        	}
        };
        rootFolder = new File("/");
        // Must come after setContentView, because setCurrentFolder looks up the current_path view.
        setCurrentFolder(rootFolder);
        
        // Setup the back button.
		TextView view_back = (TextView) findViewById(R.id.view_back);
		view_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
    
   @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
	   File file = (File)l.getItemAtPosition(position);
	   // Tapping an unreadable entry does nothing.
	   if(file.canRead()) {
		   if (file.isDirectory()) {
			   setCurrentFolder(file);
		   } else {
	   			// Install the selected cog file.
				Intent mIntent = new Intent(this, CogService.class);
				mIntent.setAction("com.elrovex.gearbox.INSTALL_COG");
				// CogService turns the URI back into a path with getPath and starts the install
				// only if the file still exists.
				mIntent.setData(Uri.fromFile(file));
				startService(mIntent);			   
		   }
	   }
    }
    
    // The back key moves up one folder, or closes the browser at the root.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	File nextFolder = currentFolder.getParentFile();
	    	//Check if root folder
	    	if (!currentFolder.getAbsolutePath().equalsIgnoreCase(rootFolder.getAbsolutePath())) {
	    		setCurrentFolder(nextFolder);
	    	}
	    	else {
	    		this.finish();
	    	}
	    	// Back is always consumed here, so the activity does not also run its default back
	    	// handling.
	    	handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void setCurrentFolder(File folder) {
		currentFolder = folder;
		// listFiles returns null when the folder cannot be read; that becomes an empty list
		// instead of a crash.
		File[] listed = currentFolder.listFiles(mFilter);
		List<File> files = Arrays.asList(listed != null ? listed : new File[0]);
		this.setListAdapter(new FileAdapter(files));
		TextView tv_currentDir = (TextView) findViewById(R.id.current_path);
		tv_currentDir.setText(folder.getAbsolutePath());
	}
	   
    /**
     * Each folder change builds a new adapter over that folder's listing; getItem returns the File
     * itself, which onListItemClick casts back.
     */
    private class FileAdapter extends BaseAdapter {
    	private final List<File> files;
    	
    	public FileAdapter(List<File> files) {
    		this.files = files;
    	}
    	
    	public View getView(int position, View convertView, ViewGroup parent) {
    		File currentFile = files.get(position);
    		// Recycled rows are reused, and every field is overwritten below, so no stale text is
    		// left.
    		if (convertView == null) {
    			LayoutInflater inflater = (LayoutInflater) FileBrowser.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			convertView = inflater.inflate(R.layout.list_item_file, null);
    		}
    		
    		ImageView fIcon = (ImageView)convertView.findViewById(R.id.file_icon);
    		TextView fTitle = (TextView)convertView.findViewById(R.id.file_title);
    		TextView fSubTitle = (TextView)convertView.findViewById(R.id.file_subtitle);
    		TextView fDate = (TextView)convertView.findViewById(R.id.file_date);

    		fTitle.setText(currentFile.getName());
    		fDate.setText(new Date(currentFile.lastModified()).toString());
    		
    		if (currentFile.isDirectory()) {
    			fIcon.setImageResource(R.drawable.ic_menu_archive);
    			int subFilesTotal = 0;
    			// The count uses the same filter, so it includes only subfolders and .cog files;
    			// an unreadable folder shows 0 Items.
    			String[] subFiles = currentFile.list(mFilter);
    			if (subFiles != null) subFilesTotal = subFiles.length;
    			fSubTitle.setText(subFilesTotal + " Items");
    		} else {
	    		fIcon.setImageResource(R.drawable.spur12);
	    		fSubTitle.setText(Utils.getFileSizeString(currentFile.length()));
    		}
    		
    		return convertView;
    	}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
    	
    }
    
}
