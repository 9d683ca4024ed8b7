/*
 * Describes a group with its jid, name, picture and creation date in one of two shapes chosen by
 * constructor: either one member's jid and role, or an admin with the full member list. Fields
 * that the chosen constructor does not set keep their defaults until a setter fills them. Every
 * field can be changed afterwards through its setter.
 */
package org.telvaria.androidclient.chat;

import java.util.ArrayList;

public class GroupItem {
    private String Group_Jid;
    private String Group_Name;
    private String Group_Pic;
    private String Member_Jid;
    private String Member_Role;
    private ArrayList<String> Members = new ArrayList<String>();
    private String Group_Admin;
    private String creation_date;

    public String getGroup_Name() {
        return Group_Name;
    }

    public void setGroup_Name(String group_Name) {
        Group_Name = group_Name;
    }

    public String getGroup_Pic() {
        return Group_Pic;
    }

    public void setGroup_Pic(String group_Pic) {
        Group_Pic = group_Pic;
    }

    /**
     * Per-member form: Group_Admin stays null and Members stays the empty list from its
     * initialiser, so getMembers returns an empty list here, not null.
     */
    public GroupItem(String group_Jid, String group_Name, String member_Jid, String member_Role, String creationdate, String groupPic) {
        Group_Jid = group_Jid;
        Member_Jid = member_Jid;
        Member_Role = member_Role;
        Group_Name = group_Name;
        creation_date = creationdate;
        Group_Pic = groupPic;
    }

    /**
     * Whole-group form: Member_Jid and Member_Role stay null. The members list is stored by
     * reference, so a null argument makes Members null and later changes to the caller's list show
     * up here.
     */
    public GroupItem(String group_Jid, String group_Name, String group_Admin, ArrayList<String> members, String creationdate, String groupPic) {
        Group_Jid = group_Jid;
        Group_Admin = group_Admin;
        Members = members;
        Group_Name = group_Name;
        creation_date = creationdate;
        Group_Pic = groupPic;
    }

    public String getGroup_Admin() {
        return Group_Admin;
    }

    public void setGroup_Admin(String group_Admin) {
        Group_Admin = group_Admin;
    }

    /**
     * Returns the live list, not a copy. After the per-member constructor it is empty; it is null
     * only if null was passed to the whole-group constructor or to setMembers.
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

    public void setGroup_Jid(String group_Jid) {
        Group_Jid = group_Jid;
    }

    public String getMember_Jid() {
        return Member_Jid;
    }

    public void setMember_Jid(String member_Jid) {
        Member_Jid = member_Jid;
    }

    public String getMember_Role() {
        return Member_Role;
    }

    public void setMember_Role(String member_Role) {
        Member_Role = member_Role;
    }

    public String getCreation_date() {
        return creation_date;
    }

    public void setCreation_date(String creation_date) {
        this.creation_date = creation_date;
    }
}
