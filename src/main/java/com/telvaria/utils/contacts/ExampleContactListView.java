/*
 * A ListView that records the x of each touch-down in an IndexScroller before normal dispatch, and
 * click handlers read it through getScroller. The value is stored before the list handles the
 * event, so an item click sees the touch that started it.
 */
package com.telvaria.utils.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Contact list. It remembers where the last touch went down, so a click handler can tell a tap
 * on the photo (left edge of the row) from a tap on the rest of the row. The fast-scroll index is
 * off while the list shows search results.
 */
public class ExampleContactListView extends ListView {
	private IndexScroller scroller = new IndexScroller();

	public ExampleContactListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInSearchMode(boolean inSearchMode) {
		// Search mode and fast scroll are opposites: entering search hides the index, and leaving
		// search shows it again.
		setFastScrollEnabled(!inSearchMode);
	}

	public IndexScroller getScroller() {
		return scroller;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			scroller.lastTouchDownEventX = ev.getX();
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Touch state of the list: x of the last touch down in the list's pixels, -1 before any.
	 */
	public static class IndexScroller {
		private float lastTouchDownEventX = -1f;

		public float getLastTouchDownEventX() {
			return lastTouchDownEventX;
		}
	}
}
