/*
 * Plain holder that Firebase fills through its public fields. ChatActivity writes it and
 * ChatListActivity reads it, ordered by lastTimestamp.
 */
package com.mimebex.guardpatrol;

/**
 * One chat as listed under user_chats/<uid>/<otherUid>: the other person and the last message.
 */
public class ChatSummary {
    public String otherName;
    public String lastMessage;
    public String lastMessageId;
    public String lastSenderId;
    public long lastTimestamp;
    public String status;

    public ChatSummary() {}
}
