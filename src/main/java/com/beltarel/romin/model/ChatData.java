/*
 * Holds one chat message along with the uid and name of its sender and of its receiver, a message
 * type string and a long time value. @SerializedName maps each field to the snake_case JSON key
 * beside it. There are getters but no setters, so values come only from a constructor or from
 * deserialisation, whether by Gson or by Java serialisation.
 */
package com.beltarel.romin.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChatData implements Serializable {
    @Expose
    @SerializedName("sender_uid")
    private String senderUid;
    @SerializedName("receiver_uid")
    @Expose
    private String receiverUid;
    @SerializedName("sender_name")
    @Expose
    private String senderName;
    @SerializedName("receiver_name")
    @Expose
    private String receiverName;
    @SerializedName("message")
    @Expose
    private String message;
    @Expose
    @SerializedName("message_type")
    private String messageType;
    @Expose
    @SerializedName("time")
    private long time;

    /**
     * Leaves every String null and time at 0. Gson builds through this constructor when one
     * exists, so any key missing from the JSON keeps these defaults.
     */
    public ChatData() {
    }

    public ChatData(String senderUid, String receiverUid, String senderName, String receiverName, String message, String messageType, long time) {
        this.senderUid = senderUid;
        this.receiverUid = receiverUid;
        this.senderName = senderName;
        this.receiverName = receiverName;
        this.message = message;
        this.messageType = messageType;
        this.time = time;
    }

    public String getSenderUid() {
        return senderUid;
    }

    public String getReceiverUid() {
        return receiverUid;
    }


    public String getSenderName() {
        return senderName;
    }

    public String getReceiverName() {
        return receiverName;
    }


    public String getMessage() {
        return message;
    }


    public String getMessageType() {
        return messageType;
    }


    public long getTime() {
        return time;
    }

}
