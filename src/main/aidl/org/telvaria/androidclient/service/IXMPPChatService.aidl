package org.telvaria.androidclient.service;

/* The sending side of XMPPService (action org.whosthat.androidclient.XMPPSERVICE). */
interface IXMPPChatService {
	void sendMessage(String user, String message);
	void sendImage(String toJid, String message, String requestId, long insertId, String content_type, String content_length);
	void sendVideo(String toJid, String message, String requestId, long insertId, String content_type, String content_length);
	void sendDcomentFile(String toJid, String message, String extension, long packetID);
	void sendGroupRequest(String toJid, String body, String type);
	boolean isAuthenticated();
}
