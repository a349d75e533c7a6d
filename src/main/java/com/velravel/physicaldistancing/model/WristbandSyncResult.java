/*
 * Carries one report from a wristband sync to WristbandExtractorCallback: the band's address, a
 * feedback code taken from WristbandFeedback, a message, which the extractor leaves null, and the
 * records read so far. The extractor fills all four through the setters. setExposedWristbands
 * stores the list it is given as is, so the result holds that same list object.
 */
package com.velravel.physicaldistancing.model;

import java.util.List;

public class WristbandSyncResult {

    private String addressNumber;
    private int feedbackCode;
    private String feedbackMessage;
    private List<ExposedWristband> exposedWristbands;

    public String getAddressNumber() {
        return addressNumber;
    }

    public List<ExposedWristband> getExposedWristbands() {
        return exposedWristbands;
    }

    public int getFeedbackCode() {
        return feedbackCode;
    }

    public String getFeedbackMessage() {
        return feedbackMessage;
    }

    public void setAddressNumber(String addressNumber) {
        this.addressNumber = addressNumber;
    }

    public void setExposedWristbands(List<ExposedWristband> exposedWristbands) {
        this.exposedWristbands = exposedWristbands;
    }

    public void setFeedbackCode(int feedbackCode) {
        this.feedbackCode = feedbackCode;
    }

    public void setFeedbackMessage(String feedbackMessage) {
        this.feedbackMessage = feedbackMessage;
    }
}
