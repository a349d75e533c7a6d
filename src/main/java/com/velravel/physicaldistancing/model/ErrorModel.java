/*
 * Holds an error reply as three strings: code, message and timestamp. Gson maps them to the JSON
 * keys code, message and timestamp through @SerializedName, and @Expose lets them through when
 * Gson is set to require that annotation.
 */
package com.velravel.physicaldistancing.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ErrorModel {
    @SerializedName("code")
    @Expose
    private String errorCode;
    @SerializedName("message")
    @Expose
    private String errorMessage;
    @SerializedName("timestamp")
    @Expose
    private String errorTimestamp;

    public String getCode() {
        return errorCode;
    }

    public void setCode(String code) {
        this.errorCode = code;
    }

    public String getMessage() {
        return errorMessage;
    }

    public void setMessage(String message) {
        this.errorMessage = message;
    }

    public String getTimestamp() {
        return errorTimestamp;
    }

    public void setTimestamp(String timestamp) {
        this.errorTimestamp = timestamp;
    }
}
