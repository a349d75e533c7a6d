/*
 * Describes an HTTP request as data: a body string, a HeaderModel of headers, a request type and a
 * URL, keyed in JSON as body, headers, requestType and url. The body is held as one string, so any
 * JSON payload goes in already serialized, and Gson writes it out as a quoted string rather than a
 * nested object.
 */
package com.velravel.physicaldistancing.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RequestModel {
    @SerializedName("body")
    @Expose
    private String body;
    @SerializedName("headers")
    @Expose
    private HeaderModel header;
    @SerializedName("requestType")
    @Expose
    private String requestType;
    @SerializedName("url")
    @Expose
    private String url;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public HeaderModel getHeader() {
        return header;
    }

    public void setHeader(HeaderModel header) {
        this.header = header;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
