package com.beltarel.romin.model;

import java.io.Serializable;

/**
 * Stored under unmatch_user: when the match was undone (millis as text) and the chosen reason.
 */
public class UnmatchUser implements Serializable {
    private String time;
    private String reason;

    public UnmatchUser(String time, String reason) {
        this.time = time;
        this.reason = reason;
    }

    public String getTime() {
        return time;
    }

    public String getReason() {
        return reason;
    }
}
