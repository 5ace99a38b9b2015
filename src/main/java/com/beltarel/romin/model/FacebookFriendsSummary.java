package com.beltarel.romin.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "summary" object of Facebook's friends reply.
 */
public class FacebookFriendsSummary implements Serializable {
    @Expose
    @SerializedName("total_count")
    private int totalCount;

    public int getTotalCount() {
        return totalCount;
    }
}
