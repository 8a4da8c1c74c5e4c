/*
 * Plain holder for one call-history entry. It is filled through setters and kept by RuntimeData in
 * a list that is stored as Gson JSON in shared preferences.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.model;

/**
 * One ended call: the peer, when it ended, its direction and whether it was answered.
 */
public class CallRecord {
    private String id;
    private String userId;
    private String userName;
    /**
     * The end time is held twice, as text in date and as milliseconds in dateMillis; nothing here
     * keeps the two in step, so a caller sets both.
     */
    private String date;
    private long dateMillis;
    private boolean callOut;
    private boolean answered;

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDateMillis(long dateMillis) {
        this.dateMillis = dateMillis;
    }

    public boolean isCallOut() {
        return callOut;
    }

    public void setCallOut(boolean callOut) {
        this.callOut = callOut;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }
}
