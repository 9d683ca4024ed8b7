/*
 * Once started, polls network reachability on a Timer thread and runs a CheckInternet task
 * whenever a connection is present, clearing PreferenceConstants.isInternetWorking when there is
 * none. onCreate loads the app configuration, builds a SmackableImp with the service's content
 * resolver and starts a PingTask against SERVER_HOST. Binding is refused, so the service runs only
 * when started, and onDestroy cancels the timer.
 */
package com.telvaria.ui;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.telvaria.models.ConnectionDetector;
import com.telvaria.service.PingTask;

import java.io.LineNumberReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.telvaria.androidclient.data.telvariaConfiguration;
import org.telvaria.androidclient.telvariaApplication;
import org.telvaria.androidclient.service.SmackableImp;
import org.telvaria.androidclient.util.CheckInternet;
import org.telvaria.androidclient.util.PreferenceConstants;

public class InternetConnectivityService extends Service {
	private static final String TAG = "InternetConnectivityService";
	int nos;
	boolean netCheck;
	Context ctx;
	telvariaConfiguration mConfig;
	LineNumberReader mReader;
	PipedInputStream pipedInputStream;
	PipedOutputStream pipOutStream;
	Process mProcess;
	SmackableImp mSmackImp;
	ContentResolver contentResolver;
	Service service;
	Bundle bn;
	boolean checked;
	int count;
	/**
	 * MIN_TIME is the delay before the first check and TIME the gap between checks, both in
	 * milliseconds.
	 */
	int MIN_TIME = 10000;
	private final int INTERVAL = 1000 * 3;
	private final int TIME = 1000 * 3;
	private Timer timer = new Timer();
	String  ipAddress ="";
	private static String pingError;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	super.onCreate();
	mConfig = telvariaApplication.getConfig(this);
	ctx = this;
	contentResolver = this.getContentResolver();
	service = this;
	mSmackImp = new SmackableImp(mConfig,contentResolver,service);

	new  PingTask(ctx,telvariaApplication.SERVER_HOST ).execute();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	Toast.makeText(this,"Start Service",Toast.LENGTH_SHORT).show();
	try {
	ConnectionDetector connectiondetector = new ConnectionDetector(
	InternetConnectivityService.this);
	// The first check runs 10000 ms after start and then every 3000 ms at a fixed rate, on the
	// timer's background thread rather than the main thread.
	timer.scheduleAtFixedRate(
	new TimerTask() {

	@Override
	public void run() {
	try {

	boolean isInternetPresent = connectiondetector
	.isConnectingToInternet();
	Log.e("<<---IsInternet",isInternetPresent+"");
	if (isInternetPresent) {
	// Permitting everything on the timer thread keeps StrictMode from flagging network work
	// started there.
	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		new CheckInternet().execute();
		// The extras are read only when a bundle is present, and count mirrors nos.
		if(bn != null){
	ipAddress = bn.getString("ip");
	nos = bn.getInt("nos");
	checked = bn.getBoolean("checked");
	count = nos;
	}
	} else {
	PreferenceConstants.isInternetWorking = false;
	}

	} catch (Exception e1) {
	e1.printStackTrace();
	}
	}
	}, MIN_TIME, TIME);

	} catch (Exception e) {
	e.printStackTrace();
	PreferenceConstants.isInternetWorking = false;
	}
	// Returns the default start mode that Service chooses.
	return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
	 if (timer != null) {
		 // Cancelling stops all future checks; a check already running is allowed to finish.
		 timer.cancel();
	    }
	super.onDestroy();
	}
	
}
