/*
 * Tests the contacts tab on SipHome over a fake phone book with two contacts, one of them holding
 * two numbers. It lists the contacts, filters them through the search box, and opens the detail
 * screen of the first contact. Picking the work number finishes that screen, and the number
 * arrives in the dialler once home resumes. Searches run on the paused background executor, so the
 * test decides exactly when their results are computed and when they are shown.
 */
package com.telvaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telvaria.AppHost;
import com.telvaria.R;
import com.telvaria.widget.ContactItemInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The contacts tab lists and searches the phone book; a picked number goes to the dialler. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
	private Application app;
	private PausedExecutorService background;

	@Before
	public void setUp() {
		app = AppHost.start();
		background = HomeFixture.background();
		PhoneBook.install();
		// The first contact has two numbers, yet the list counts it once, so the list shows 2
		// entries.
		PhoneBook.add(1, "Bob Stone", "5551234", Phone.TYPE_MOBILE);
		PhoneBook.add(1, "Bob Stone", "0036301002003", Phone.TYPE_WORK);
		PhoneBook.add(2, "Carol King", "5557777", Phone.TYPE_MOBILE);
		HomeFixture.signIn(app, "alice");
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	private String name(ListView list, int position) {
		// Reads the name the list indexes each contact by.
		return ((ContactItemInterface) list.getAdapter().getItem(position)).getItemForIndex();
	}

	@Test
	public void listedSearchedAndAPickedNumberLandsInTheDialer() {
		ActivityController<SipHome> controller = Robolectric.buildActivity(SipHome.class).setup();
		SipHome home = controller.get();
		HomeFixture.settle(background);
		home.findViewById(R.id.tab_contacts).performClick();
		HomeFixture.settle(background);
		ListView list = (ListView) home.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Bob Stone", name(list, 0));

		EditText search = (EditText) home.findViewById(R.id.input_search_query);
		// An upper-case query finds a mixed-case name, so the search ignores case.
		search.setText("KING");
		HomeFixture.settle(background);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Carol King", name(list, 0));
		// the shown results change only when the next search's are shown
		search.setText("bob");
		// runAll only computes the results; their delivery waits for the main looper, which idle()
		// runs.
		background.runAll();
		assertEquals("Carol King", name(list, 0));
		HomeFixture.idle();
		assertEquals("Bob Stone", name(list, 0));
		search.setText("zed");
		HomeFixture.settle(background);
		assertEquals(0, list.getAdapter().getCount());
		// Clearing the query brings back the full list of two contacts.
		search.setText("");
		HomeFixture.settle(background);
		assertEquals(2, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
		ContactDetailActivity numbers = Robolectric.buildActivity(ContactDetailActivity.class, detail).setup().get();
		ListView rows = (ListView) numbers.findViewById(R.id.list_numbers);
		ListAdapter adapter = rows.getAdapter();
		assertEquals(2, adapter.getCount());
		// The detail screen's order of numbers is not fixed, so the work entry is located before
		// it is clicked.
		int work = adapter.getItem(0).equals("Work: 0036301002003") ? 0 : 1;
		assertEquals("Work: 0036301002003", adapter.getItem(work));
		rows.performItemClick(null, work, work);
		assertTrue(numbers.isFinishing());

		// Pausing and resuming home lets it pick up the number returned by the finished detail
		// screen.
		controller.pause().resume();
		HomeFixture.settle(background);
		// only the international prefix goes
		assertEquals("36301002003", ((EditText) home.findViewById(R.id.numpad_number)).getText().toString());
	}
}
