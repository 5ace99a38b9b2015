/*
 * Records a time, kept as a String rather than a number, and an int code called what, under the
 * JSON keys time and what. The only constructor requires both values, and both stay settable
 * afterwards.
 */
package com.beltarel.romin.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SuspectUser implements Serializable {
    @Expose
    @SerializedName("time")
    String time;
    @Expose
    @SerializedName("what")
    int what;

    public SuspectUser(String time, int what) {
        this.time = time;
        this.what = what;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getWhat() {
        return what;
    }

    public void setWhat(int what) {
        this.what = what;
    }
}
