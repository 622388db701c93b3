/*
 * Holds a chat's code and id, both fixed at construction, plus a participant list that starts
 * empty and grows through addParticipants.
 */
package com.velvinix.nonstopchat.model;

import java.util.ArrayList;

/**
 * One row of the recent-chat list: a chat's code, its push id and the names of its participants.
 */
public class RecentChat {

    private String delta_code;
    private String chat_id;
    private ArrayList<String> participants = new ArrayList<>();

    public RecentChat(String delta_code, String chat_id) {
        this.delta_code = delta_code;
        this.chat_id = chat_id;
    }

    public String getDelta_code() {
        return delta_code;
    }

    public String getChat_id() {
        return chat_id;
    }

    /**
     * Returns the list itself, so a caller's changes to it show up in this chat.
     */
    public ArrayList<String> getParticipants() {
        return participants;
    }

    public void addParticipants(String participant) {
        participants.add(participant);
    }
}
