/*
 * Wraps a single summary object under the JSON key "summary". Java serialisation of an instance
 * succeeds only if that summary is null or is itself Serializable.
 */
package com.beltarel.romin.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FacebookFriends implements Serializable {
    @Expose
    @SerializedName("summary")
    private FacebookFriendsSummary summary;

    public FacebookFriendsSummary getSummary() {
        return summary;
    }

    public void setSummary(FacebookFriendsSummary summary) {
        this.summary = summary;
    }
}
