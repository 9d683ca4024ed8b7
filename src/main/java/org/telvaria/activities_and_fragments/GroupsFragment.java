/*
 * Lists the groups stored in RoomProvider, sorted by name, and shows an empty-state text when
 * there are none. A content observer on the provider URI and its descendants re-queries on every
 * change and swaps the new cursor into the adapter. The observer is registered in onCreateView and
 * unregistered in onDestroyView, so it lives exactly as long as the view. Tapping a row reads that
 * row's group_jid and opens GroupChatWindow for it.
 */
package org.telvaria.activities_and_fragments;

import android.app.Fragment;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telvaria.R;

import org.telvaria.androidclient.chat.GroupChatWindow;
import org.telvaria.androidclient.data.RoomProvider;

/**
 * The groups tab of the chats screen: the groups in RoomProvider by name, kept current while a
 * group sync rewrites them; a tap opens the group's chat.
 */
public class GroupsFragment extends Fragment {

	private ListView groupList;
	private TextView noGroups;
	private SimpleCursorAdapter adapter;
	/**
	 * The Handler binds to the thread that builds the fragment, so onChange runs there and may
	 * touch the list and the text view.
	 */
	private ContentObserver mRoomObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			loadGroups();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.groups_fragment, container, false);
		groupList = (ListView) rootView.findViewById(R.id.groupList);
		noGroups = (TextView) rootView.findViewById(R.id.noGroups);
		// The adapter starts with no cursor, and loadGroups supplies one. Only group_name is bound
		// to the row view.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.groups_row, null,
				new String[] { "group_name" }, new int[] { R.id.group_row_name }, 0);
		groupList.setAdapter(adapter);
		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem returns the adapter's cursor moved to the tapped position, so group_jid
				// comes from that row.
				Cursor cursor = (Cursor) adapter.getItem(position);
				String groupJid = cursor.getString(cursor.getColumnIndex("group_jid"));
				Intent intent = new Intent(getActivity(), GroupChatWindow.class);
				intent.putExtra("GROUPJID", groupJid);
				startActivity(intent);
			}
		});
		getActivity().getContentResolver().registerContentObserver(RoomProvider.CONTENT_URI, true, mRoomObserver);
		loadGroups();
		return rootView;
	}

	private void loadGroups() {
		Cursor cursor = getActivity().getContentResolver().query(RoomProvider.CONTENT_URI,
				new String[] { "_id", "group_jid", "group_name" }, null, null, "group_name");
		// changeCursor closes the previous cursor, so repeated reloads do not leak them.
		adapter.changeCursor(cursor);
		noGroups.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().getContentResolver().unregisterContentObserver(mRoomObserver);
		// Passing null closes the last cursor once the view is gone.
		adapter.changeCursor(null);
	}
}
