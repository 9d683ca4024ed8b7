/*
 * Constants are stored by ordinal, so reordering or inserting them changes what stored values
 * mean.
 */
package org.telvaria.androidclient.util;

/**
 * Presence modes. The roster stores the ordinal: available (4) is drawn as online, away (3) as
 * away, the rest as offline.
 */
public enum StatusMode {
	offline, dnd, xa, away, available, chat, subscribe;

	/** The mode saved with name(); available when the text is null or unknown. */
	public static StatusMode fromString(String status) {
		try {
			// valueOf throws on null or an unknown name, and both fall back to available.
			return StatusMode.valueOf(status);
		} catch (Exception e) {
			return available;
		}
	}
}
