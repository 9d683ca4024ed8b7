/*
 * Plain holder of sign-up fields, filled through setters by the sign-up screen and read back when
 * the request is built; every field starts null until it is set.
 */
package com.example.mobilinkui.generics;

/**
 * The sign-up details sent to the account service. The password is left empty: the server makes
 * one and mails it, and VarificationScreen asks for it.
 */
public class Registration {

	/**
	 * userid and inviter are set apart from the name and contact fields; any field never set stays
	 * null, so code building a request from this object must allow for null.
	 */
	private String firstname, lastname, emailid, mobileno, userid, password, inviter;

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getEmailid() {
		return emailid;
	}

	public void setEmailid(String emailid) {
		this.emailid = emailid;
	}

	public String getMobileno() {
		return mobileno;
	}

	public void setMobileno(String mobileno) {
		this.mobileno = mobileno;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getPassword() {
		return password;
	}

	public String getInviter() {
		return inviter;
	}

	public void setInviter(String inviter) {
		this.inviter = inviter;
	}
}
