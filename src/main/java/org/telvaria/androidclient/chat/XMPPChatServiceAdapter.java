/*
 * Passes the screens' send requests on to the IXMPPChatService binder, one method per kind of
 * message, with the arguments unchanged. Each method catches RemoteException, logs it with the
 * recipient and then returns normally, so a caller never learns from here that a call failed.
 */
package org.telvaria.androidclient.chat;

import android.os.RemoteException;
import android.util.Log;

import org.telvaria.androidclient.service.IXMPPChatService;

/**
 * Wraps the chat binder of XMPPService. Every send names its own recipient, so the jid given to the
 * constructor (the peer of the screen, "" when there is none) is not kept.
 */
public class XMPPChatServiceAdapter {

	private static final String TAG = "XMPPChatServiceAdapter";
	/**
	 * The binder from the bound service; every method calls it directly, so it has to be set
	 * before any send.
	 */
	private IXMPPChatService chatService;

	public XMPPChatServiceAdapter(IXMPPChatService chatService, String jabberID) {
		this.chatService = chatService;
	}

	/** Sends a text and stores it in ChatProvider as an outgoing row. */
	public void sendMessage(String user, String message) {
		try {
			chatService.sendMessage(user, message);
		} catch (RemoteException e) {
			Log.e(TAG, "sendMessage to " + user, e);
		}
	}

	/**
	 * requestId, insertId, content_type and content_length go to the service exactly as given;
	 * sendVideo below differs only in the binder method it calls.
	 */
	public void sendImage(String toJid, String message, String requestId, long insertId, String content_type,
			String content_length) {
		try {
			chatService.sendImage(toJid, message, requestId, insertId, content_type, content_length);
		} catch (RemoteException e) {
			Log.e(TAG, "sendImage to " + toJid, e);
		}
	}

	public void sendVideo(String toJid, String message, String requestId, long insertId, String content_type,
			String content_length) {
		try {
			chatService.sendVideo(toJid, message, requestId, insertId, content_type, content_length);
		} catch (RemoteException e) {
			Log.e(TAG, "sendVideo to " + toJid, e);
		}
	}

	/** Sends the address of an uploaded document; packetID is the pid of its ChatProvider row. */
	public void sendDcomentFile(String toJid, String message, String extension, long packetID) {
		try {
			chatService.sendDcomentFile(toJid, message, extension, packetID);
		} catch (RemoteException e) {
			Log.e(TAG, "sendDcomentFile to " + toJid, e);
		}
	}

	/** Sends a group notice (type, e.g. "13" for members added) to every member of the group of toJid. */
	public void sendGroupRequest(String toJid, String body, String type) {
		try {
			chatService.sendGroupRequest(toJid, body, type);
		} catch (RemoteException e) {
			Log.e(TAG, "sendGroupRequest to " + toJid, e);
		}
	}
}
