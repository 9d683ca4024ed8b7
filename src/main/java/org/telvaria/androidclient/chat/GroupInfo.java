/*
 * Holds a group's jid, admin, member list and mute value. Group_mute is public, so it can be
 * changed directly as well as through setGroup_mute.
 */
package org.telvaria.androidclient.chat;

import java.util.ArrayList;

public class GroupInfo {
    private ArrayList<String> Members = new ArrayList<String>();
    private String Group_Jid;
    private String Group_Admin;
    public String Group_mute;

    /**
     * The members argument replaces the empty list made at field initialisation, so passing null
     * leaves Members null. The caller's list is stored by reference, not copied.
     */
    public GroupInfo(String mGroup_Jid, String Group_Admin, ArrayList<String> members, String group_mute) {
        this.Group_Jid = mGroup_Jid;
        this.Group_Admin = Group_Admin;
        this.Members = members;
        this.Group_mute = group_mute;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this object.
     */
    public ArrayList<String> getMembers() {
        return Members;
    }

    public void setMembers(ArrayList<String> members) {
        Members = members;
    }

    public String getGroup_Jid() {
        return Group_Jid;
    }

    public String getGroup_Admin() {
        return Group_Admin;
    }

    public void setGroup_Admin(String group_Admin) {
        Group_Admin = group_Admin;
    }

    public void setGroup_Jid(String group_Jid) {
        Group_Jid = group_Jid;
    }

    public String getGroup_mute() {
        return Group_mute;
    }

    public void setGroup_mute(String group_mute) {
        Group_mute = group_mute;
    }


}
