/*
 * Presents a contact list in a ListView, inflating a new row on each getView call with name,
 * number, photo and a checkbox. The constructor keeps the caller's list as the shown list and a
 * full copy of it, so filter() can rebuild the shown list in place by name. In add mode each tick
 * is kept in a Boolean array indexed by the contact's place in the full copy. In delete mode the
 * tick comes from membership in the shared selection list. Both constructors empty that shared
 * list, so each new screen starts with nothing selected.
 */
package org.telvaria.androidclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.mobilinkui.generics.ContactItem;
import com.telvaria.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.telvaria.activities_and_fragments.AddParticipants_Group;
import org.telvaria.activities_and_fragments.DeleteParticipants_Group;
import org.telvaria.androidclient.util.Utils;

/**
 * Lists contacts for adding or removing group participants. ActivityName picks the branch, and
 * ticked contacts collect in telvariaApplication.selected_contact.
 */
public class AddParticipantsListAdapter extends BaseAdapter {
	public LayoutInflater inflater = null;
	/**
	 * This is the caller's own list object, so filter() changes the list the caller holds as well.
	 */
	public List<ContactItem> ContactList = null;
	/**
	 * A snapshot taken at construction. filter() reads from it and never changes it.
	 */
	public ArrayList<ContactItem> arraylist = null;
	public AddParticipants_Group addParticipantscontext;
	public DeleteParticipants_Group deleteParticipantscontext;
	public String NAME;
	public String NUMBER;
	String Contactnumber;
	public String ActivityName;
	String Check;

	/**
	 * Length is fixed at the full list size, and a slot is found through indexOf in arraylist, not
	 * through the row position.
	 */
	private Boolean state[];

	public AddParticipantsListAdapter(AddParticipants_Group context,
			List<ContactItem> ContactList2, String string) {

		this.ContactList = ContactList2;
		this.arraylist = new ArrayList<ContactItem>();
		this.arraylist.addAll(ContactList2);

		this.addParticipantscontext = context;
		this.ActivityName = string;
		// One checked flag per position of the full list, all false.
		state = new Boolean[ContactList2.size()];
		// A shared static list, so this also drops a selection left by any other adapter.
		telvariaApplication.selected_contact.clear();
		for (int i = 0; i < state.length; i++) {
			state[i] = false;
		}
	}

	public AddParticipantsListAdapter(DeleteParticipants_Group context,
			List<ContactItem> ContactList2, String string) {

		this.ContactList = ContactList2;
		this.arraylist = new ArrayList<ContactItem>();
		this.arraylist.addAll(ContactList2);

		this.deleteParticipantscontext = context;
		this.ActivityName = string;
		state = new Boolean[ContactList2.size()];
		telvariaApplication.selected_contact.clear();
		for (int i = 0; i < state.length; i++) {
			state[i] = false;
		}
    }

	@Override
	public int getCount() {
		return ContactList.size();
	}

	@Override
	public Object getItem(int position) {
		return ContactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// convertView is ignored, so each call inflates a fresh row. vi stays null when
		// ActivityName matches neither mode string.
		View vi = null;
		if (ActivityName.equals("AddGroupParticipants")) {

			inflater = (LayoutInflater) addParticipantscontext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.add_member_row, parent, false);

			TextView name = (TextView) vi.findViewById(R.id.contact_name);// name
			ImageView contact_img = (ImageView) vi
					.findViewById(R.id.contact_img);
			TextView number = (TextView) vi
					.findViewById(R.id.contact_number);
			final CheckBox TickImage = (CheckBox) vi
					.findViewById(R.id.Tick_image);

			// The click listener below gets the contact back from this tag rather than from
			// position.
			TickImage.setTag(ContactList.get(position));

			// Mobile and name must be non-null, or toString throws here.
			number.setText(ContactList.get(position).getMobile().toString());
			String ContactName = ContactList.get(position).getName().toString();

			name.setText(Utils.formatString_toCapital(ContactName));

			if (ContactList.get(position).getImage_uri() != null) {

				Uri.parse(ContactList.get(position).getImage_uri());
				try {

					// A failure is only printed, and the row keeps the layout's default image.
					contact_img.setImageBitmap(Utils.getProfilePic(ContactList.get(position).getJid(), addParticipantscontext));

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Restores the tick when a row is rebuilt during scrolling or filtering. The flags
			// follow the full list, so a filtered row reads its contact's own flag.
			final int index = arraylist.indexOf(ContactList.get(position));
			// With full list [A, B, C] filtered to [C], position 0 gives index 2, so state[2] is
			// read. indexOf returns the first equal item, so duplicate contacts share one flag,
			// and a contact missing from the copy gives -1.
			if (state[index]) {
				TickImage.setChecked(true);
			} else {
				TickImage.setChecked(false);
			}

			// Attached after the tick is restored, so the setChecked calls above cannot write back
			// into state.
			TickImage
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Both branches store isChecked, so the flag always follows the box.
							if (isChecked) {
								state[index] = isChecked;
							} else {
								state[index] = isChecked;
							}
						}
					});

			// onClick fires only on a user tap, after the CheckBox has toggled, so isChecked is
			// already the new state. The setChecked calls above do not add to the shared
			// selection.
			TickImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					ContactItem contact = (ContactItem) cb.getTag();

					if (cb.isChecked()) {
						telvariaApplication.selected_contact.add(contact);
					} else {
						// remove takes out the first equal entry only.
						telvariaApplication.selected_contact.remove(contact);
					}
				}

			});

		} else if (ActivityName.equals("DeleteGroupParticipants")) {

			// Uses the same row layout as the add mode, but the tick comes from the shared
			// selection list, not from state.
			inflater = (LayoutInflater) deleteParticipantscontext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.add_member_row, parent, false);

			TextView name = (TextView) vi.findViewById(R.id.contact_name);// name
			TextView number = (TextView) vi
					.findViewById(R.id.contact_number);
			ImageView contact_img = (ImageView) vi
					.findViewById(R.id.contact_img);

			final CheckBox TickImage = (CheckBox) vi
					.findViewById(R.id.Tick_image);

			TickImage.setTag(ContactList.get(position));

			number.setText(ContactList.get(position).getMobile().toString());
			String ContactName = ContactList.get(position).getName().toString();

			name.setText(Utils.formatString_toCapital(ContactName));

			if (ContactList.get(position).getImage_uri() != null) {

				Uri.parse(ContactList.get(position).getImage_uri());
				try {

					// The MediaStore bitmap loaded next replaces this picture. If getProfilePic
					// throws, that load is skipped and the row keeps the default image.
					contact_img.setImageBitmap(Utils.getProfilePic(ContactList.get(position).getJid(), deleteParticipantscontext));
			
					if (ContactList.get(position).getImage_uri() != null) {
						Bitmap my_btmp = MediaStore.Images.Media.getBitmap(
								deleteParticipantscontext.getContentResolver(),
								Uri.parse(ContactList.get(position).getImage_uri()));				
						contact_img.setImageBitmap(my_btmp);
						
					}

					else {
						contact_img.setImageDrawable(deleteParticipantscontext.getResources().getDrawable(
										R.drawable.unknown_small));
					}

				} catch (Exception e) {

					e.printStackTrace();

				}

			}

			// Restores the tick when a row is rebuilt.
			TickImage.setChecked(telvariaApplication.selected_contact.contains(ContactList.get(position)));
			// The same rule as the add mode: the shared list changes only on taps, after the box
			// has toggled.
			TickImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					ContactItem contact = (ContactItem) cb.getTag();

					if (cb.isChecked()) {
						telvariaApplication.selected_contact.add(contact);
					} else {

						telvariaApplication.selected_contact.remove(contact);
					}
				}

			});

		}

		if (ActivityName.equals("Selectactivity")) {

		}

		return vi;
	}

	// Filters the list by contact name
	public void filter(String charText) {
		// The query and each name are both lower-cased with the default locale. For example, "an"
		// matches "Dan" and "Anna".
		charText = charText.toLowerCase(Locale.getDefault());
		ContactList.clear();
		// An empty query restores the whole snapshot in its original order.
		if (charText.length() == 0) {
			ContactList.addAll(arraylist);
		} else {
			for (ContactItem sc : arraylist) {
				if (sc.getName().toLowerCase(Locale.getDefault())
						.contains(charText)) {
					ContactList.add(sc);
				}
			}
		}
		// Redraws the rows through getView, which restores each tick from state or from the shared
		// selection.
		notifyDataSetChanged();
	}
}
