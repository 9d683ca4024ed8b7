/*
 * Declares what a connection backend must offer: connecting and reporting connection state,
 * sending messages, presence, media and group requests, editing the roster, acknowledging chat
 * packets, and notifying a registered callback. Only doConnect and four of the roster edits
 * declare telvariaXMPPException, so callers of those must catch or propagate it.
 */
package org.telvaria.androidclient.service;

import org.telvaria.androidclient.chat.ChatWindow;
import org.telvaria.androidclient.chat.GroupChatWindow;
import org.telvaria.androidclient.exceptions.telvariaXMPPException;
import org.telvaria.androidclient.util.ConnectionState;

public interface Smackable {
	/**
	 * The flag chooses whether connecting also creates an account; the boolean result and the
	 * checked exception are both ways the outcome reaches the caller.
	 */
	public abstract boolean doConnect(boolean create_account) throws telvariaXMPPException;
	public abstract boolean isAuthenticated();
	public abstract void requestConnectionState(ConnectionState connectionstate);
	/**
	 * Same request as the single-argument form, with an added force flag.
	 */
	public abstract void requestConnectionState(ConnectionState connectionstate, boolean force);
    public abstract String getLastError();
	public abstract ConnectionState getConnectionState();
    public abstract void sendServerPing();

	public abstract void sendMessage(String jabberID, String message);
	public abstract void sendPresenceRequest(String jabberID, String type);
	public abstract void sendPacket(String from,String type, String content);
	
	public abstract void addRosterItem(String alias, String jabberID, String fromJid) throws telvariaXMPPException;
	public abstract void removeRosterItem(String user) throws telvariaXMPPException;
	public abstract void renameRosterItem(String jabberID, String newName) throws telvariaXMPPException;
	public abstract void moveRosterItemToGroup(String user, String group) throws telvariaXMPPException;
	public abstract void addRosterGroup(String group);
	public abstract void renameRosterGroup(String group, String newGroup);
	/**
	 * Ten parameters are passed by position, nine of them Strings, so a caller that swaps two
	 * arguments still compiles; only insertId is a long.
	 */
	public abstract void sendIM(String requestId, String toJid, String body,
			String msgType, String content_type, String from,
			String content_length, String content_url,String login_user, long insertId);
	/**
	 * sendImage and sendVideo take identical parameter lists: toJid before fromJid, and insertId
	 * before the content type and length.
	 */
	public abstract void sendImage(String toJid, String fromJid, String message, String requestId,long insertId,
			String content_type, String content_length);
	public abstract void setStatusFromConfig();
	public abstract void sendVideo(String toJid, String fromJid, String message, String requestId,long insertId,
			String content_type, String content_length);
	/**
	 * Though not marked abstract, this is still an abstract interface method, like all the others
	 * here; packetID is a long.
	 */
	public void 	sendDcomentFile(String extension, String toJid, String fromJid,
			String message, long packetID);
	
	public abstract void updateGroupREquest(String type, String toJid,
			String body);
	
	/**
	 * Has the same type, toJid and body parameters as updateGroupREquest.
	 */
	public abstract void sendGroupRequest(String type, String toJid,
			String body);
	
	public abstract String getNameForJID(String jid);
	public abstract void AcknowledgepacketOfLastChat(ChatWindow chatWindow,
			String content_string);
	public abstract void AcknowledgepacketForChatWindow(ChatWindow chatWindow,
			String contentString);
	/**
	 * The three acknowledgement methods differ in name and window type; only this one takes a
	 * GroupChatWindow.
	 */
	public abstract void AcknowledgepacketForGroupChatWindow(GroupChatWindow chatWindow,
			String contentString);
	
	public abstract void registerCallback(XMPPServiceCallback callBack);
	
	/**
	 * Takes no argument, unlike registerCallback, so an implementation must keep the registered
	 * callback itself to know which one to remove.
	 */
	public abstract void unRegisterCallback();
}
