/*
 * One-method hook the service registers with SmackableImp for state changes.
 */
package org.telvaria.androidclient.service;

/**
 * How a Smackable tells its service that the connection state changed.
 */
public interface XMPPServiceCallback {
	void connectionStateChanged();
}
