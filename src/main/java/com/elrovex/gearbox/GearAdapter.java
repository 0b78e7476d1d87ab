/*
 * Binds a list of Gear objects to rows that show each gear's name and description; the row layout
 * is inflated only when no recycled view is supplied.
 */
package com.elrovex.gearbox;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class GearAdapter extends ArrayAdapter<Gear> {
	private final Activity activity;
	private final List<Gear> gears;

	public GearAdapter(Activity activity, List<Gear> gears) {
		super(activity, R.layout.list_item_gear, gears);
		this.activity = activity;
		this.gears = gears;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			GearItemView gView;
				
			if (rowView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.list_item_gear, null);
				gView = new GearItemView();
				gView.gear_name = (TextView) rowView.findViewById(R.id.gear_name);
				gView.gear_descrip = (TextView) rowView.findViewById(R.id.gear_descrip);
				// The holder stored as the tag caches both TextViews, so recycled rows skip the
				// findViewById lookups.
				rowView.setTag(gView);
			} else {
				gView = (GearItemView) rowView.getTag();
			}
			
			// Reads from the same list that was handed to the superclass, so the row count and the
			// data stay in step.
			Gear currentGear = gears.get(position);
			
			gView.gear_name.setText(currentGear.name);
			gView.gear_descrip.setText(currentGear.description);
			
			return rowView;
	}
	
	protected static class GearItemView {
		protected TextView gear_name;
		protected TextView gear_descrip;
	}
 
}
