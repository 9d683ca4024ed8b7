/*
 * Shows call records, one row each, with the contact name for the called number, the rounded
 * charge, a reformatted start time and the session time. The adapter reads from the list it was
 * given and keeps its own copy of every record; filter rebuilds the given list from that copy and
 * tells the list view to refresh. Each row's name comes from a linear search of the shared contact
 * list.
 */
package com.telvaria.accounthistory;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvaria.R;
import com.telvaria.model.ContactItem;
import com.telvaria.utils.contacts.SharedAppData;
import com.telvaria.widget.ContactItemInterface;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CustomListAdapter extends BaseAdapter 
{
	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * This is the caller's own list, shown directly. filter clears and refills it in place, so the
	 * caller sees the filtered contents too.
	 */
	private List<Recents> recentItems = null;
	private ArrayList<Recents> arraylist;
	private int lastPosition = -1;
	DateFormat df = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	/**
	 * Start times must arrive in the df pattern; the output gives the month abbreviation, day and
	 * 12-hour time with an AM/PM marker.
	 */
	DateFormat outputformat = new SimpleDateFormat("MMM-dd hh:mm:ss aa");  
	Date date2  = null;
	String output = null;

	public CustomListAdapter(Activity activity, List<Recents> recentItems)
	{
		this.activity = activity;
		this.recentItems = recentItems;
		// Separate copy of all items so filtering can restore them
		arraylist = new ArrayList<Recents>();
		this.arraylist.addAll(recentItems);
	}
	@Override
	public int getCount() {
		return recentItems.size();
	}
	@Override
	public Object getItem(int location) {
		return recentItems.get(location);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Returns the full name of the first contact whose number equals number1 exactly, or number1
	 * itself when none does or the list is empty. Every entry is cast to ContactItem, so the
	 * shared list must hold only that type.
	 */
	private String getContactName(String number1) 
	{
		String name = number1;
		for (int i = 0; i < SharedAppData.contactList.size(); i++) 
		{
			ContactItemInterface info1 = SharedAppData.contactList.get(i);
			ContactItem ci = (ContactItem) info1;
			if (ci.getNumber().equals(number1)) 
			{
				name = ci.getFullName();
				break;
			}
		}
		return name;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// The inflater is fetched on the first row; convertView is reused when the list view
		// passes in a recycled row.
		if (inflater == null)
			inflater = (LayoutInflater) activity
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null)
			convertView = inflater.inflate(R.layout.account_history_row, null);
		TextView number = (TextView) convertView.findViewById(R.id.number);
		TextView deduction = (TextView) convertView.findViewById(R.id.deduction);
		TextView date = (TextView) convertView.findViewById(R.id.date);
		TextView callduration = (TextView) convertView.findViewById(R.id.callduration);
		Recents m = recentItems.get(position);
		number.setText(getContactName(m.getCalledstation()));
		try
		{
			double balance = Double.parseDouble((m.getSessionbill()));
			// Rounds to cents: "3.14159" gives Math.round(314.159) = 314, then 3.14, shown as
			// "$(3.14)". "2.5" shows as "$(2.5)" because the double is printed without padding.
			double baln = Math.round(balance * 100) / 100.00;
			deduction.setText("$("+baln+")");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		String startime = m.getStarttime();
		try 
		{
			date2 = df.parse(startime);
			output = outputformat.format(date2);
			// Replacing the dash turns the "MMM-dd" part into "MMM dd"; the output pattern has no
			// other dashes.
			output = output.replace("-", " ");
		} catch (ParseException e) 
		{	
			e.printStackTrace();
			// not the previous row's date
			output = startime;
		}
		date.setText(output);
		callduration.setText(m.getSessiontime());
		return convertView;
	}
	// Filters the shown items by called number
	public void filter(String charText) 
	{
		charText = charText.toLowerCase(Locale.getDefault());
		recentItems.clear();
		// An empty filter restores all records. Otherwise a case-insensitive substring match on
		// the raw called number, not the shown name, keeps matches in copy order.
		if (charText.length() == 0) {
			recentItems.addAll(arraylist);
		} else {
			for (Recents wp : arraylist) {
				if (wp.getCalledstation().toLowerCase(Locale.getDefault()).contains(charText)) 
				{
					recentItems.add(wp);
				}
			}
		}
		notifyDataSetChanged();
	}
}
