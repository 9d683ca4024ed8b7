/*
 * Holds one contact row in four fields set once by the constructor and read through getters;
 * nothing changes them afterwards, so one instance can be shared between lists and adapters.
 */
package com.example.mobilinkui.generics;

/**
 * One contact row from ContactProvider: an app user (jid set) or a phone-book contact (jid "").
 * Status message and contact type are given by the callers but read by none, so they are not kept.
 */
public class ContactItem {
	private String jid;
	private String name;
	private String mobile;
	private String image_uri;

	public ContactItem(String jid, String name, String mobile, String status_message,
			String contact_type, String image_uri) {
		this.jid = jid;
		this.name = name;
		this.mobile = mobile;
		this.image_uri = image_uri;
	}

	public String getJid() {
		return jid;
	}

	public String getName() {
		return name;
	}

	public String getMobile() {
		return mobile;
	}

	public String getImage_uri() {
		return image_uri;
	}
}
