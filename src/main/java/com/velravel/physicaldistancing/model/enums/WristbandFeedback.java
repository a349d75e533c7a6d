/*
 * Maps each wristband feedback outcome to a fixed integer code from 0 to 7, read through
 * getFeedbackCode.
 */
package com.velravel.physicaldistancing.model.enums;

public enum WristbandFeedback {

    CUSTOM_FEEDBACK(0),
    AUTHENTICATION_FAILED(1),
    CONNECTION_TIMEOUT(2),
    CONNECTION_FAILED(3),
    DISCONNECTED(4),
    EXTRACTION_TIMEOUT(5),
    EXTRACTION_FAILED(6),
    EXTRACTION_SUCCESS(7);

    /**
     * Each code equals the constant's ordinal().
     */
    private int feedbackCode;

    WristbandFeedback(int feedbackCode) {

        this.feedbackCode = feedbackCode;
    }

    public int getFeedbackCode() {

        return feedbackCode;
    }
}
