/*
 * Callback that receives the contact list once a background task finishes.
 */
package com.telvaria.utils;

import com.telvaria.widget.ContactItemInterface;

import java.util.List;

public interface OnTaskCompleted{
    void taskCompletionResult(List<ContactItemInterface> result);
}
