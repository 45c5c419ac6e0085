package com.dratavel.edu;

import java.util.List;

/**
 * This is a very lightweight class used to transfer msgs on the
 * Cloud backend. It is not a full representation of a notification
 */
public class Msgs {


    /**
     * sendEnabled is a String, not a boolean, so isSendEnabled returns the text exactly as it was
     * sent.
     */
    String phoneId, sendEnabled;

    /**
     * The list is stored by reference: changes the caller makes later to it are seen here.
     */
    List<Notification> msgs;

    public Msgs(String phoneId, String sendEnabled, List<Notification> msgs) {
        this.phoneId = phoneId;
        this.sendEnabled = sendEnabled;
        this.msgs = msgs;

    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public String isSendEnabled() {
        return sendEnabled;
    }

    public void setSendEnabled(String sendEnabled) {
        this.sendEnabled = sendEnabled;
    }

    public List<Notification> getMsgs() {
        return msgs;
    }

    public void setMsgs(List<Notification> pMsgs) {
        this.msgs = pMsgs;
    }




}
