/*
 * Holds four HTTP request headers as strings: Content-Type, X-Backend-Token, Accept-Language and
 * User-Agent. @SerializedName uses the header names themselves as JSON keys, so Gson writes a
 * HeaderModel as an object keyed by ready-made header names, nested under headers in RequestModel.
 */
package com.velravel.physicaldistancing.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HeaderModel {
    @SerializedName("Content-Type")
    @Expose
    private String contentType;
    /**
     * Stays null unless set, and Gson omits null fields by default.
     */
    @SerializedName("X-Backend-Token")
    @Expose
    private String backendToken;
    @SerializedName("Accept-Language")
    @Expose
    private String acceptLanguage;
    @SerializedName("User-Agent")
    @Expose
    private String userAgent;

    public String getAcceptLanguage() {
        return acceptLanguage;
    }

    public void setAcceptLanguage(String acceptLanguage) {
        this.acceptLanguage = acceptLanguage;
    }

    public String getBackendToken() {
        return backendToken;
    }

    public void setBackendToken(String backendToken) {
        this.backendToken = backendToken;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

}
