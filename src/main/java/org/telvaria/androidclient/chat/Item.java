/*
 * Declares only isSection; ChatItem and GroupChatItem both implement it returning false.
 */
package org.telvaria.androidclient.chat;

public interface Item{
    public boolean isSection();
}
