package org.telvaria.androidclient.service;

/* The sending side of XMPPService (action org.whosthat.androidclient.XMPPSERVICE). */
interface IXMPPChatService {
	void sendMessage(String user, String message);
	void sendIM(String requestId, String toJid, String body, String msgType, String content_type, String from,
			String content_length, String content_url, String login_user, long insertId);
	void sendImage(String toJid, String message, String requestId, long insertId, String content_type, String content_length);
	void sendVideo(String toJid, String message, String requestId, long insertId, String content_type, String content_length);
	void sendDcomentFile(String toJid, String message, String extension, long packetID);
	void sendGroupRequest(String toJid, String body, String type);
	boolean isAuthenticated();
}
