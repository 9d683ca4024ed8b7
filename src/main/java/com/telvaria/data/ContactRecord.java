package com.telvaria.data;

/**
 * A contact seen in the call history; HistoryFragment only declares a field of this type.
 */
public class ContactRecord {
}
