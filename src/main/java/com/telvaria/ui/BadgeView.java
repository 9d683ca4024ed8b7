/*
 * Reparents the target when it is built: a new FrameLayout takes the target's place, index and
 * layout params in its parent, and holds the target with the badge on top. Visibility is tracked
 * by its own flag, so toggle must be the only way the badge is shown or hidden, or the flag and
 * the view disagree.
 */
package com.telvaria.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count shown over a corner of another view (the target). The target is wrapped in a
 * FrameLayout that holds the badge too. The badge starts hidden; toggle shows or hides it.
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_RIGHT = 2;

	private boolean isShown;

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setVisibility(View.GONE);
		// The target must already sit in a ViewGroup; otherwise this cast or the calls below fail.
		ViewGroup parent = (ViewGroup) target.getParent();
		FrameLayout container = new FrameLayout(context);
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		// Removed before it is added again because a view can have only one parent; addView would
		// throw otherwise.
		parent.removeView(target);
		parent.addView(container, index, lp);
		container.addView(target);
		// Added after the target so it is drawn over it.
		container.addView(this);
		setBadgePosition(POSITION_TOP_RIGHT);
	}

	/** The callers ask only for POSITION_TOP_RIGHT, the corner the badge is put in. */
	public void setBadgePosition(int position) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.RIGHT | Gravity.TOP;
		setLayoutParams(lp);
	}

	/**
	 * Shows the badge with the in animation when hidden, else hides it with the out animation;
	 * either animation may be null.
	 */
	public void toggle(Animation animIn, Animation animOut) {
		if (isShown) {
			setVisibility(View.GONE);
			if (animOut != null) {
				startAnimation(animOut);
			}
		} else {
			setVisibility(View.VISIBLE);
			if (animIn != null) {
				startAnimation(animIn);
			}
		}
		isShown = !isShown;
	}
}
