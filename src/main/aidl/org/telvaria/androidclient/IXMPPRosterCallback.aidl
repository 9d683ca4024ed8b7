package org.telvaria.androidclient;

/* Told by XMPPService of every change of the chat connection; the argument is a ConnectionState ordinal. */
interface IXMPPRosterCallback {
	void connectionStateChanged(int connectionstate);
}
