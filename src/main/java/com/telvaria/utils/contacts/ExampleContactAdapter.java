/*
 * Fills contact rows from ContactItemInterface items. getView inflates the given layout only when
 * no recycled row is passed in, then sets the name, main number and photo on that row.
 */
package com.telvaria.utils.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvaria.R;
import com.telvaria.widget.ContactItemInterface;

import java.util.List;

/**
 * Rows of a contact list: photo, name and main number.
 */
public class ExampleContactAdapter extends ArrayAdapter<ContactItemInterface> {
	/**
	 * The layout id is kept for inflation in getView, since the superclass keeps its copy private.
	 */
	private int resource;

	public ExampleContactAdapter(Context context, int resource, List<ContactItemInterface> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	/**
	 * Rows look the same for search results and for the whole list: this adapter draws no
	 * section headers, so there is nothing to switch.
	 */
	public void setInSearchMode(boolean inSearchMode) {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// Parent is passed so the layout params apply, and attachToRoot is false because the
			// ListView attaches the row itself.
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		ContactItemInterface item = getItem(position);

		((TextView) row.findViewById(R.id.contact_name)).setText(item.getItemForIndex());
		((TextView) row.findViewById(R.id.contact_number)).setText(item.getNumberForIndex());

		ImageView photo = (ImageView) row.findViewById(R.id.contact_photo);
		Bitmap image = item.getImageForIndex();
		// A recycled row still shows the previous contact's photo, so both branches must set an
		// image.
		if (image != null) {
			photo.setImageBitmap(image);
		} else {
			photo.setImageResource(R.drawable.unknown_small);
		}
		return row;
	}
}
