/*
 * Pairs a wristband's address number with the user it is associated with; both are plain strings
 * with no checks, and unset fields stay null.
 */
package com.velravel.physicaldistancing.model;

public class Wristband {

    private String addressNumber;
    private String associatedUser;

    public String getAddressNumber() {
        return addressNumber;
    }

    public String getAssociatedUser() {
        return associatedUser;
    }

    public void setAddressNumber(String addressNumber) {
        this.addressNumber = addressNumber;
    }

    public void setAssociatedUser(String associatedUser) {
        this.associatedUser = associatedUser;
    }
}
