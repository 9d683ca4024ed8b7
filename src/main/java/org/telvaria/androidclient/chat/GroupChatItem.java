/*
 * Holds one message in a group conversation: the group_jid of the group, a second jid, the
 * content, and details such as time, status, packetID and subject. Unlike ChatItem it keeps
 * separate local and server file paths and has no date, Sendstatus, is_evap or evap_duration
 * fields. All fields are mutable through setters. It implements Item and always returns false from
 * isSection, so group messages and one-to-one ChatItem messages answer that check the same way.
 */
package org.telvaria.androidclient.chat;

public class GroupChatItem implements Item {
    private String group_jid;
    private String jid;
    private String item;
    private int from_me;

    private String outgoing_msg;
    private String time;
    private String local_filePath;
    private String server_filePath;
    /**
     * thumb alone lacks the private modifier, so classes in this package can reach it directly,
     * while every other field is reachable only through its accessors.
     */
    String thumb;
    private String status;
    private String packetID;
    private String subject;

    /**
     * Each parameter maps one to one onto the field of the same name, in declaration order.
     * Nothing is checked, so null strings are stored as given, and the three adjacent String paths
     * and thumb can be swapped by a caller without a compile error.
     */
    public GroupChatItem(String group_jid, String jid, String item, int from_me, String outgoing_msg, String time
            , String local_filePath, String server_filePath, String thumb
            , String status, String packetID, String subject) {
        this.group_jid = group_jid;
        this.jid = jid;
        this.item = item;
        this.from_me = from_me;
        this.outgoing_msg = outgoing_msg;
        this.time = time;
        this.local_filePath = local_filePath;
        this.server_filePath = server_filePath;
        this.thumb = thumb;
        this.status = status;
        this.packetID = packetID;
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getGroup_jid() {
        return group_jid;
    }

    public void setGroup_jid(String group_jid) {
        this.group_jid = group_jid;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getPacketID() {
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    /**
     * local_filePath and server_filePath are independent fields; setting one never updates the
     * other, so code that records a file in both places must call both setters itself.
     */
    public String getLocal_filePath() {
        return local_filePath;
    }

    public void setLocal_filePath(String local_filePath) {
        this.local_filePath = local_filePath;
    }

    public String getServer_filePath() {
        return server_filePath;
    }

    public void setServer_filePath(String server_filePath) {
        this.server_filePath = server_filePath;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getOutgoing_msg() {
        return outgoing_msg;
    }

    public void setOutgoing_msg(String outgoing_msg) {
        this.outgoing_msg = outgoing_msg;
    }

    public int getFrom_me() {
        return from_me;
    }

    public void setFrom_me(int from_me) {
        this.from_me = from_me;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    /**
     * Returns false for every instance, the same answer ChatItem gives.
     */
    @Override
    public boolean isSection() {
        return false;
    }
}
