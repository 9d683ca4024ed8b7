/*
 * Part of the replacement of the app's own backend (see BackendServer): creates, re-keys and deletes
 * the users' chat accounts on the XMPP server (prosody, virtual host "203.0.113.10") with Smack 3.2.1:
 * in-band registration of <mobile>@203.0.113.10 with the password the app derives. The XMPP server's
 * address is the system property backend.xmpp.host (default 127.0.0.1), port 5222.
 */
package server;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

class ChatAccounts {

	private static XMPPConnection connect() throws XMPPException {
		ConnectionConfiguration cc = new ConnectionConfiguration(
				System.getProperty("backend.xmpp.host", "127.0.0.1"), 5222, BackendServer.DOMAIN);
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		cc.setReconnectionAllowed(false);
		cc.setSendPresence(false);
		cc.setRosterLoadedAtLogin(false);
		XMPPConnection c = new XMPPConnection(cc);
		c.connect();
		return c;
	}

	/** Registers the account; null on success, else the reason. */
	static String create(String user, String password) {
		XMPPConnection c = null;
		try {
			c = connect();
			c.getAccountManager().createAccount(user, password);
			return null;
		} catch (XMPPException e) {
			return String.valueOf(e.getMessage());
		} finally {
			if (c != null)
				c.disconnect();
		}
	}

	/** Signs in with the old password and sets the new one; null on success, else the reason. */
	static String changePassword(String user, String oldPassword, String newPassword) {
		XMPPConnection c = null;
		try {
			c = connect();
			c.login(user, oldPassword, "backend");
			c.getAccountManager().changePassword(newPassword);
			return null;
		} catch (XMPPException e) {
			return String.valueOf(e.getMessage());
		} finally {
			if (c != null)
				c.disconnect();
		}
	}

	/** Signs in and removes the account; null on success, else the reason. */
	static String delete(String user, String password) {
		XMPPConnection c = null;
		try {
			c = connect();
			c.login(user, password, "backend");
			c.getAccountManager().deleteAccount();
			return null;
		} catch (XMPPException e) {
			return String.valueOf(e.getMessage());
		} finally {
			if (c != null)
				c.disconnect();
		}
	}
}
