/*
 * Gson-mapped exposure report holding the other user involved and a timestamp.
 */
package com.velravel.physicaldistancing.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ExposureReportResponse {

    @Expose
    @SerializedName("otherUser")
    private OtherUserResponse otherUser;

    /**
     * Boxed Long stays null when the JSON lacks "timestamp", so callers must check it before
     * unboxing.
     */
    @Expose
    @SerializedName("timestamp")
    private Long timestamp;

    public OtherUserResponse getOtherUser() {

        return otherUser;
    }

    public Long getTimestamp() {

        return timestamp;
    }
}
