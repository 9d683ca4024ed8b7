package org.telvaria.androidclient.service;

import org.telvaria.androidclient.IXMPPRosterCallback;

/* The connection and roster side of XMPPService (action org.chatex.androidclient.XMPPSERVICE). */
interface IXMPPRosterService {
	int getConnectionState();
	String getConnectionStateString();
	boolean isAuthenticated();
	void connect();
	void disconnect();
	void setStatusFromConfig();
	void removeRosterItem(String user);
	void registerRosterCallback(IXMPPRosterCallback callback);
	void unregisterRosterCallback(IXMPPRosterCallback callback);
}
