/*
 * Stores one serialised object per private app file named by key; MODE_PRIVATE replaces earlier
 * contents, and reading a key never written fails with FileNotFoundException from openFileInput.
 */
package org.telvaria.androidclient.util;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps a serialisable object in the app's private file named by key.
 */
public class InternalStorage {

	public static void writeObject(Context context, String key, Object object) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE));
		try {
			oos.writeObject(object);
		} finally {
			// Closing in finally flushes the serialised data and releases the file even when
			// writeObject throws.
			oos.close();
		}
	}

	public static Object readObject(Context context, String key) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(context.openFileInput(key));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}
}
