package com.telvaria.utils.contacts;

import com.telvaria.widget.ContactItemInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by the screens.
 */
public class SharedAppData {
	/** Phone-book contacts; every element is a com.telvaria.model.ContactItem. */
	public static List<ContactItemInterface> contactList = new ArrayList<ContactItemInterface>();
	/** While true, the history list hides its call-type icons. */
	public static boolean isHistoryEditable = false;
}
