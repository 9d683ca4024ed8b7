/*
 * Holds one chat message as mutable fields, set by the constructor or by one setter per field, and
 * implements Item with isSection always returning false. The fields have package access, so other
 * classes in this package can read or write them directly without the accessors. Nothing is
 * validated anywhere, so nulls and any int or long values are kept exactly as given.
 */
package org.telvaria.androidclient.chat;

public class ChatItem implements Item {
    String item;
    int from_me;
    String jid;

    String outgoing_msg;
    String time;
    String filePath;
    /**
     * from_me, Sendstatus and is_evap are plain int values with no range check, so any number a
     * caller writes is stored and returned unchanged.
     */
    int Sendstatus;
    String thumb;
    String status;
    String packetID;
    int is_evap;
    /**
     * evap_duration is a long while is_evap is an int, so the two are set independently and
     * nothing keeps them consistent with each other.
     */
    long evap_duration;
    String date;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * The parameter order differs from the field order: Sendstatus comes before filePath here.
     * Callers passing positional arguments must follow this signature, or an int lands in the
     * wrong slot only if the types happen to match, and the two Strings thumb and status sit next
     * to each other, so swapping them compiles silently.
     */
    public ChatItem(String item, int from_me, String jid, String outgoing_msg, String time, int Sendstatus, String filePath, String thumb
            , String status, String packetID, int is_evap, long evap_duration, String date) {
        this.item = item;
        this.from_me = from_me;
        this.jid = jid;

        this.outgoing_msg = outgoing_msg;
        this.time = time;
        this.filePath = filePath;
        this.Sendstatus = Sendstatus;
        this.thumb = thumb;
        this.status = status;
        this.packetID = packetID;
        this.is_evap = is_evap;
        this.evap_duration = evap_duration;
        this.date = date;
    }

    public int getIs_evap() {
        return is_evap;
    }

    public void setIs_evap(int is_evap) {
        this.is_evap = is_evap;
    }

    public long getEvap_duration() {
        return evap_duration;
    }

    public void setEvap_duration(long evap_duration) {
        this.evap_duration = evap_duration;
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

    public int getSendstatus() {
        return Sendstatus;
    }

    public void setSendstatus(int Sendstatus) {
        this.Sendstatus = Sendstatus;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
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
     * Every ChatItem reports false through the Item interface, whatever its field values are.
     */
    @Override
    public boolean isSection() {
        return false;
    }
}
