/*
 * Logs an uncaught crash with its thread name and the class of the screen it was made for, then
 * hands it on to one remembered handler. The constructor only records the earlier default handler;
 * the caller must still pass the instance to Thread.setDefaultUncaughtExceptionHandler for it to
 * take effect.
 */
package com.example.mobilinkui.generics;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Crash handler each screen installs as the default uncaught exception handler. It logs the
 * stack trace and hands the exception on to the handler that was the default before the first
 * ExceptionHandler; when there was none, it ends the process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "ExceptionHandler";
	// Kept once for all instances: every screen installs a new ExceptionHandler, and chaining
	// them would log the same crash once per screen opened.
	private static Thread.UncaughtExceptionHandler previousHandler;
	private final Context context;

	public ExceptionHandler(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A default of this class means an earlier screen already installed one, so the remembered
		// handler is kept rather than replaced by another ExceptionHandler.
		if (!(current instanceof ExceptionHandler)) {
			previousHandler = current;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		StringWriter stackTrace = new StringWriter();
		// printStackTrace into a StringWriter gives the whole trace, causes included, as one
		// string for a single Log.e call.
		exception.printStackTrace(new PrintWriter(stackTrace));
		Log.e(TAG, "Uncaught exception in thread " + thread.getName() + " ("
				+ context.getClass().getName() + ")\n" + stackTrace.toString());

		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, exception);
		} else {
			// killProcess ends this app's own process at once; nothing after this line runs.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
