/*
 * Lists the states a client connection can move through.
 */
package org.telvaria.androidclient.util;

/**
 * Connection states.
 */
public enum ConnectionState {
	
	OFFLINE, CONNECTING, ONLINE, DISCONNECTING, DISCONNECTED, RECONNECT_NETWORK, RECONNECT_DELAYED
	
}
