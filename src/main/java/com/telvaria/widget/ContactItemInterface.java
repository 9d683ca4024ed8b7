package com.telvaria.widget;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * A phone-book contact as the contact lists show it.
 */
public interface ContactItemInterface {
	/** Display name. */
	String getItemForIndex();

	/** Numbers keyed by phone type: 1 Home, 2 Mobile, 3 Work, any other key Other. */
	Map<Integer, String> getNumberListForIndex();

	/** Main number. */
	String getNumberForIndex();

	/** Contact photo, or null when the contact has none. */
	Bitmap getImageForIndex();
}
