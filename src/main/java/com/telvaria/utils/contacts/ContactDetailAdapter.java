/*
 * Adds nothing to ArrayAdapter: each string in rows becomes the text of one row, so the resource
 * layout must be a TextView.
 */
package com.telvaria.utils.contacts;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Rows of one contact's numbers ("Mobile: 0712..."); the row layout is a TextView.
 */
public class ContactDetailAdapter extends ArrayAdapter<String> {

	public ContactDetailAdapter(Context context, int resource, List<String> rows) {
		super(context, resource, rows);
	}
}
