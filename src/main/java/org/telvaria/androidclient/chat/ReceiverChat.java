/*
 * Stores one message's details as package-access fields: direction, fromJID, chatMessage,
 * outgoing_msg, is_new, ts, packetID, image_uri and date. Each field has a getter and a setter.
 * The fields are declared between the accessors rather than at the top, so the full set is spread
 * through the class. The constructor fills every field except date, which must be set separately.
 */
package org.telvaria.androidclient.chat;

/**
 * class holds information about a message received by a user
 */
public class ReceiverChat {
    String date;

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public int getDirection() {
        return direction;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * direction and is_new are plain ints with no range check, so any value the caller passes is
     * kept and returned unchanged.
     */
    int direction;

    public String getFromJID() {
        return fromJID;
    }

    public void setFromJID(String fromJID) {
        this.fromJID = fromJID;
    }

    public String getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(String chatMessage) {
        this.chatMessage = chatMessage;
    }

    public String getOutgoing_msg() {
        return outgoing_msg;
    }

    public void setOutgoing_msg(String outgoing_msg) {
        this.outgoing_msg = outgoing_msg;
    }

    String fromJID;
    String chatMessage;
    String outgoing_msg;
    int is_new;

    public String getImage_uri() {
        return image_uri;
    }

    public void setImage_uri(String image_uri) {
        this.image_uri = image_uri;
    }

    String image_uri;

    public int getIs_new() {
        return is_new;
    }

    public void setIs_new(int is_new) {
        this.is_new = is_new;
    }

    public String getPacketID() {
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    String packetID;
    String ts;


    /**
     * date has no parameter here and stays null until setDate is called. The timestamp argument is
     * stored in ts, and outgoing is stored in outgoing_msg. Nothing is validated, so nulls pass
     * straight through to the getters.
     */
    public ReceiverChat(int dir, String from, String chatMessage, String outgoing, String outgoing_message, int is_new, String timestamp, String packetid, String imageuri) {
        this.direction = dir;
        this.fromJID = from;
        this.chatMessage = chatMessage;
        this.outgoing_msg = outgoing;
        this.is_new = is_new;
        this.ts = timestamp;
        this.packetID = packetid;
        this.image_uri = imageuri;
    }
}
