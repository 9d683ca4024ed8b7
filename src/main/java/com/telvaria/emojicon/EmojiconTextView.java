/*
 * Adds no behaviour to TextView; its three constructors mirror the platform ones, so it can be
 * built in code or inflated from layout XML, with or without a style.
 */
package com.telvaria.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view for chat bodies: emoji arrive as Unicode characters and are drawn by the platform's
 * emoji font.
 */
public class EmojiconTextView extends TextView {

	public EmojiconTextView(Context context) {
		super(context);
	}

	public EmojiconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
