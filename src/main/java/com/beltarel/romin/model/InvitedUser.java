/*
 * Records an invitation key, a uid and an int type under the JSON keys invitation_key, uid and
 * type. All three can be replaced through setters after construction.
 */
package com.beltarel.romin.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InvitedUser implements Serializable {
    /**
     * The only constructor overwrites this empty-string default. With no no-argument constructor,
     * Gson can create instances without running field initializers, so a missing uid key may leave
     * this null.
     */
    @Expose
    @SerializedName("uid")
    String uid = "";
    @Expose
    @SerializedName("invitation_key")
    String invitationKey;
    @Expose
    @SerializedName("type")
    int type;

    public InvitedUser(String invitationKey, String uid, int type) {
        this.invitationKey = invitationKey;
        this.uid = uid;
        this.type = type;
    }

    public String getInvitationKey() {
        return invitationKey;
    }

    public void setInvitationKey(String invitationKey) {
        this.invitationKey = invitationKey;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
