/*
 * Installs runtime files on first launch behind an agreement dialog, then hands over to
 * MainActivity. Agreeing starts InstallFilesTask, which unpacks one raw zip into internal storage
 * and another into an external extras folder, adding each written byte to installProgress and
 * publishing it as a percentage. Only when that total equals INSTALLSIZE is the "installed"
 * preference set; then, if the external gears folder holds anything, handleOldCogs asks whether to
 * import it and InstallOldCogsTask records each folder in the database. Declining the agreement
 * opens the uninstall screen for this package instead.
 */
package com.elrovex.gearbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class InstallerActivity extends Activity {

	ProgressBar pbar;
	/**
	 * Byte total that both extractions together must write for the install to count as finished;
	 * onPostExecute compares against it exactly.
	 */
	long INSTALLSIZE = 15557272;
	/**
	 * Accumulated across both unzip calls and never reset; only bytes of files actually written
	 * are added.
	 */
	long installProgress = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.installer);
		pbar = (ProgressBar) findViewById(R.id.progressBar1);
		
		ImageView gear1 = (ImageView) findViewById(R.id.imageView2);
		ImageView gear2 = (ImageView) findViewById(R.id.imageView3);
		
		Animation rotateanim1= AnimationUtils.loadAnimation(this, R.anim.gear1);
		Animation rotateanim2= AnimationUtils.loadAnimation(this, R.anim.gear2);
		
		gear1.startAnimation(rotateanim1);
		gear2.startAnimation(rotateanim2);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.stat_sys_warning);
		builder.setTitle(R.string.eula_title);
		builder.setMessage(R.string.eula_message);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new InstallFilesTask().execute();
			}

		});
		builder.setNegativeButton("Disagree", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Requests removal of this package through the system uninstall screen, then
				// closes the installer.
				Uri packageURI = Uri.parse("package:com.elrovex.gearbox");
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				startActivity(uninstallIntent);
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	private class InstallFilesTask extends AsyncTask<Void, Integer, Void> {	
		@Override
		protected Void doInBackground(Void... params) {
			try {
				InputStream archive = getResources().openRawResource(R.raw.python_r16);
				// With replaceIfExists true, earlier copies of the entries are deleted and
				// extracted fresh.
				unzip(this, archive, getFilesDir().getAbsolutePath() + "/", true);
				// Mode 0755 gives the owner read, write and execute and everyone else read and
				// execute, so python/bin/python can be run.
				Utils.chmod(new File(getFilesDir().getAbsolutePath() + "/python/bin/python"), 0755);

				archive = getResources().openRawResource(R.raw.python_extras_r14);
				archive.reset();		
				Utils.createDirectoryOnExternalStorage("/Android/data/"	+ getPackageName() + "/files/extras");
				Utils.createDirectoryOnExternalStorage("/Android/data/"	+ getPackageName() + "/files/extras/tmp");
				Utils.createDirectoryOnExternalStorage(getPackageName() + "/gears/");
				Utils.createDirectoryOnExternalStorage(getPackageName() + "/tmp/");
				Utils.createDirectoryOnExternalStorage(getPackageName() + "/saved/");
				unzip(this, archive, Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/files/extras/", true);
			} 
			catch (IOException e) {
				// Errors are only printed; onPostExecute still runs and decides by the byte total
				// alone.
				e.printStackTrace();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onProgressUpdate(Integer... p) {
			pbar.setProgress(p[0]);
		}

		protected void onPostExecute(Void p) {

			// Any shortfall, such as an archive that stopped partway, leaves "installed" unset and
			// just closes the activity.
			if (installProgress == INSTALLSIZE)
			{
				SharedPreferences settings = getSharedPreferences("com.elrovex.gearbox", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("installed", true);
				editor.commit();
				File gearFolder = new File(Environment.getExternalStorageDirectory(), getPackageName() + "/" + "gears");
				File[] gears = gearFolder.listFiles();
				// Any entry in the gears folder, file or directory, triggers the import prompt.
				if (gears.length > 0) {
					handleOldCogs();
				}
				else {
					Intent intent = new Intent(InstallerActivity.this, MainActivity.class);
					startActivity(intent);
					InstallerActivity.this.finish();
				}
			}
			else
				InstallerActivity.this.finish();

		}

		
		/**
		 * Walks the zip entries one by one, optionally deleting an existing path first, then
		 * creating directories or copying file data in 4096-byte chunks. The task is passed in so
		 * each entry can publish progress. Returns false when an exception ends the walk; entries
		 * after the failure are not processed.
		 */
		public boolean unzip(InstallFilesTask asyncTask, InputStream archive, String outputDir, boolean replaceIfExists) {
			boolean succeed = true;
			ZipEntry entry;
			String entryName;
			byte[] buffer = new byte[4096];
			int size;
			BufferedOutputStream out;
			boolean result;

			try {
				ZipInputStream zip = new ZipInputStream(new BufferedInputStream(archive));
				while ((entry = zip.getNextEntry()) != null) {
					entryName = entry.getName();
					
					// A failed delete is only logged; the path then still exists, so the check
					// below skips writing it.
					if (new File(outputDir + entryName).exists() && replaceIfExists) {
						try {
							result = Utils.deleteDir(new File(outputDir + entryName));
							if (!result) {
								Log.e("InstallerActivity", "Unzip failed to delete " + outputDir + entryName);
							} else {
								Log.d("InstallerActivity", "Unzip deleted " + outputDir + entryName);
							}
						} catch (Exception e) {
							Log.e("InstallerActivity", "Unzip failed to delete " + outputDir + entryName, e);
						}
					}
					
					// existing entries are left as they are but still counted as extracted
					if (!new File(outputDir + entryName).exists()) {
						if (entry.isDirectory()) {
							new File(outputDir + entryName).mkdirs();
							Utils.chmod(new File(outputDir + entryName), 0755);
						} else {
							// Parent folders are created for file entries whose directory entry
							// did not come first or is absent from the archive.
							if (!new File(outputDir + entryName).getParentFile().exists()) {
								new File(outputDir + entryName).getParentFile().mkdirs();
								Utils.chmod(new File(outputDir + entryName).getParentFile(), 0755);
							}
							
							out = new BufferedOutputStream(new FileOutputStream(outputDir + entryName), 4096);
							while ((size = zip.read(buffer, 0, 4096)) != -1) {
								out.write(buffer, 0, size);
								installProgress += size;
							}
							out.flush();
							out.close();
						}
					}

					// Runs for every entry, including ones left in place, so shared libraries end
					// up executable either way.
					if (new File(outputDir + entryName).getName()
							.endsWith(".so")) {
						Utils.chmod(new File(outputDir + entryName), 0755);
					}
					Log.d("InstallerActivity", "Unzip extracted " + outputDir + entryName);
					// Percentage of INSTALLSIZE so far: with installProgress at half of
					// INSTALLSIZE this publishes 50, delivered to onProgressUpdate on the UI
					// thread.
					asyncTask.publishProgress((int) (((float) installProgress / INSTALLSIZE) * 100));
				}

				zip.close();
			} catch (FileNotFoundException e) {
				Log.e("InstallerActivity", "Unzip error, file not found", e);
				succeed = false;
			} catch (Exception e) {
				Log.e("InstallerActivity", "Unzip error: ", e);
				succeed = false;
			}
			return succeed;
		}	
	}
	
	/**
	 * Both answers end in MainActivity: Yes imports the old gears first, No goes there directly.
	 */
	private void handleOldCogs() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.stat_sys_warning);
		builder.setTitle(R.string.oldcogs_title);
		builder.setMessage(R.string.oldcogs_message);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new InstallOldCogsTask().execute();
			}

		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(InstallerActivity.this, MainActivity.class);
				startActivity(intent);
				InstallerActivity.this.finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private class InstallOldCogsTask extends AsyncTask<Void, Integer, Integer> {
		
		@Override
		protected void onPreExecute() {
			// The bar still shows the extraction's last value, so it restarts at zero for the
			// import.
			pbar.setProgress(0); 
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			File gearFolder = new File(Environment.getExternalStorageDirectory(), getPackageName() + "/" + "gears");
			File[] gears = gearFolder.listFiles();
			for (int i = 0; i < gears.length; i++) {
				// Each gear folder's XML fields are read into a map and inserted with the folder
				// name as the identifier.
				HashMap<String, String> cogMap = Gear.getXmlData(gears[i]);
				DbHelper mDbHelper = new DbHelper(InstallerActivity.this);
				mDbHelper.open();
				
				mDbHelper.insertOldCog(gears[i].getName(),
						cogMap.get("onlineid"), cogMap.get("name"),
						cogMap.get("version"), cogMap.get("regex"),
						cogMap.get("description"));
				mDbHelper.close();
				// Computed from i before it advances: with four gears this publishes 0, 25, 50 and
				// 75.
				publishProgress((int) (((float) i / gears.length) * 100));
			}
			return 1;
		}

		protected void onProgressUpdate(Integer... p) {
			pbar.setProgress(p[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			Intent intent = new Intent(InstallerActivity.this, MainActivity.class);
			startActivity(intent);
			InstallerActivity.this.finish();
		}

	}
	
}
