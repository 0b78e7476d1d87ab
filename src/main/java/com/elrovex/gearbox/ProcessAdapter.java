/*
 * Binds a live list of MyScriptProcess objects to rows showing each process's name and uptime. A
 * row is inflated only when no recycled view is passed in, and its two TextViews are cached in the
 * row's tag so later calls skip findViewById.
 */
package com.elrovex.gearbox;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.python27.process.MyScriptProcess;

import java.util.List;

public class ProcessAdapter extends ArrayAdapter<MyScriptProcess> {

  private final Activity activity;
  /**
   * The same list passed to the superclass; getView reads it directly, so changes appear once
   * notifyDataSetChanged redraws the rows.
   */
  private final List<MyScriptProcess> mScriptProcesses;
  
  protected static class ProcessItemView {
    protected TextView gear_name;
    protected TextView gear_uptime;
  }

  public ProcessAdapter(Activity activity, List<MyScriptProcess> scriptProcesses) {
    super(activity, R.layout.list_item_process, scriptProcesses);
    this.activity = activity;
    this.mScriptProcesses = scriptProcesses;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final ProcessItemView gView;
    View rowView = convertView;
    
    if (rowView == null) {
      LayoutInflater inflater = activity.getLayoutInflater();
      rowView = inflater.inflate(R.layout.list_item_process, null);
      gView = new ProcessItemView();
      gView.gear_name = (TextView) rowView.findViewById(R.id.gear_name);
      gView.gear_uptime = (TextView) rowView.findViewById(R.id.gear_uptime);
      rowView.setTag(gView);
    } else {
      gView = (ProcessItemView) rowView.getTag();
    }

    // Position indexes the list directly, and the adapter's row count comes from that same list.
    MyScriptProcess currProcess = mScriptProcesses.get(position);  
    gView.gear_name.setText(currProcess.getName());
    gView.gear_uptime.setText(currProcess.getUptime());
    return rowView;
  }

}
