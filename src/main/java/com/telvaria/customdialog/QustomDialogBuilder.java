/*
 * Builds alert dialogs whose title area is a vertical LinearLayout of a text view over a thin bar,
 * installed as the custom title in the constructor. setTitle writes into that text view instead of
 * the platform title, and the colour setters change only those two child views, so they can be
 * called in any order before create or show.
 */
package com.telvaria.customdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * AlertDialog.Builder whose title is its own view: the title text above a divider line, with
 * colours given as "#RRGGBB" strings.
 */
public class QustomDialogBuilder extends AlertDialog.Builder {
	private TextView mTitle;
	private View mDivider;

	public QustomDialogBuilder(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;

		LinearLayout titleLayout = new LinearLayout(context);
		titleLayout.setOrientation(LinearLayout.VERTICAL);

		mTitle = new TextView(context);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		// 16 dp in pixels; at density 2 this gives 32 px on the top and sides and 16 px under the
		// text.
		int padding = (int) (16 * density);
		mTitle.setPadding(padding, padding, padding, padding / 2);
		titleLayout.addView(mTitle, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mDivider = new View(context);
		// 2 dp high, e.g. 4 px at density 2; it has no background colour until setDividerColor.
		titleLayout.addView(mDivider, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (2 * density)));

		setCustomTitle(titleLayout);
	}

	@Override
	public QustomDialogBuilder setTitle(CharSequence title) {
		mTitle.setText(title);
		return this;
	}

	public QustomDialogBuilder setTitleColor(String colorString) {
		// Color.parseColor throws IllegalArgumentException for text it cannot read, such as a
		// string without the leading #.
		mTitle.setTextColor(Color.parseColor(colorString));
		return this;
	}

	public QustomDialogBuilder setDividerColor(String colorString) {
		mDivider.setBackgroundColor(Color.parseColor(colorString));
		return this;
	}

	@Override
	public QustomDialogBuilder setMessage(CharSequence message) {
		// Overridden only to return this type, so setMessage can come before setTitleColor or
		// setDividerColor in a chain.
		super.setMessage(message);
		return this;
	}
}
