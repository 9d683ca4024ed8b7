/*
 * Holds a contact in four fields fixed at construction and exposes them through
 * ContactItemInterface, whose index getters return the same values as getFullName and getNumber.
 */
package com.telvaria.model;

import android.graphics.Bitmap;

import com.telvaria.widget.ContactItemInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * A phone-book contact: name, main number, all numbers by phone type, and photo (may be null).
 * The number list is a HashMap because screens pass it on as a Serializable extra.
 */
public class ContactItem implements ContactItemInterface {
	private String fullName;
	private String number;
	/**
	 * Keyed by phone type with one entry per type, so a contact with two numbers of one type keeps
	 * only one of them. The map is returned as it was given, without a copy.
	 */
	private HashMap<Integer, String> numberList;
	private Bitmap image;

	public ContactItem(String fullName, String number, HashMap<Integer, String> numberList, Bitmap image) {
		this.fullName = fullName;
		this.number = number;
		this.numberList = numberList;
		this.image = image;
	}

	public String getFullName() {
		return fullName;
	}

	public String getNumber() {
		return number;
	}

	@Override
	public String getItemForIndex() {
		return fullName;
	}

	@Override
	public Map<Integer, String> getNumberListForIndex() {
		return numberList;
	}

	@Override
	public String getNumberForIndex() {
		return number;
	}

	@Override
	public Bitmap getImageForIndex() {
		return image;
	}
}
