package com.velravel.physicaldistancing.interfaces;

import com.velravel.physicaldistancing.model.WristbandSyncResult;

/**
 * Data may arrive more than once per sync, and always before the finished notification.
 */
public interface WristbandExtractorCallback {

    /**
     * Use this callback method to send extracted exposed wristbands data
     *
     * @param result Extracted data
     */
    void onWristbandDataExtracted(WristbandSyncResult result);


    /**
     * Use this callback method to notify the extraction is finished
     */
    void onWristbandExtractionFinished();
}
