/*
 * Gson-mapped description of another user, with an id, display name and role read through getters.
 */
package com.velravel.physicaldistancing.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OtherUserResponse {

    /**
     * The JSON key "id" is stored in userId and returned by getUserId.
     */
    @Expose
    @SerializedName("id")
    private String userId;

    @Expose
    @SerializedName("displayName")
    private String displayName;

    /**
     * Role is kept as the raw JSON string and is not mapped to a fixed set of values.
     */
    @Expose
    @SerializedName("role")
    private String role;

    public String getDisplayName() {

        return displayName;
    }

    public String getRole() {

        return role;
    }

    public String getUserId() {

        return userId;
    }
}
