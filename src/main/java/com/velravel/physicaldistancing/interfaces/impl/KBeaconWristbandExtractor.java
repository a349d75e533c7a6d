/*
 * Reads proximity records off a KBeacon wristband over Bluetooth and reports them through
 * WristbandExtractorCallback. A sync runs as a chain: connect, then on the connected state read
 * the record count, then read pages of records until the band reports none left, gathering them in
 * exposedWristbands. Page outcomes go as codes 301, 302 and 303 to a Handler, which reports a
 * result. The connection delegate then reports the disconnect and ends the sync with
 * onWristbandExtractionFinished. The record list, current beacon and disconnect flag hold one sync
 * at a time, and connect resets the list and the beacon.
 */
package com.velravel.physicaldistancing.interfaces.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.velravel.physicaldistancing.beacon.kbeacon.SharePreferenceMgr;
import com.velravel.physicaldistancing.interfaces.WristbandExtractor;
import com.velravel.physicaldistancing.interfaces.WristbandExtractorCallback;
import com.velravel.physicaldistancing.model.ExposedWristband;
import com.velravel.physicaldistancing.model.WristbandSyncResult;
import com.velravel.physicaldistancing.model.enums.WristbandFeedback;
import com.kbeacon.kbeaconlib.KBConnPara;
import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBProximityDataMsg;
import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBProximityRecord;
import com.kbeacon.kbeaconlib.KBeacon;

import java.util.ArrayList;
import java.util.List;

public class KBeaconWristbandExtractor implements WristbandExtractor {

    private WristbandExtractorCallback callback;
    private SharePreferenceMgr preferenceMgr;
    /**
     * One reader object, reused for every count and page request of every sync.
     */
    private KBProximityDataMsg proximityDataMsg;
    /**
     * Built with Handler's no-argument constructor, so it binds to the Looper of the thread that
     * creates the extractor; that thread must have one, and results for codes 301 to 303 are
     * reported on it.
     */
    private Handler messageHandler;

    /**
     * Records gathered across all pages of the current sync; every result, including failures and
     * timeouts, carries whatever it holds.
     */
    private List<ExposedWristband> exposedWristbands;
    private Context context;
    /**
     * Set just before this class asks the band to disconnect, so the state-0 event that follows
     * does not report DISCONNECTED; every state-0 event clears it.
     */
    private boolean disconnectRequested;
    /**
     * The band of the running sync, which a timeout disconnects.
     */
    private KBeacon currentBeacon;

    public KBeaconWristbandExtractor(Context context, WristbandExtractorCallback callback) {

        this.messageHandler = new ExtractionHandler();
        this.callback = callback;
        this.context = context;

        this.exposedWristbands = new ArrayList<>();
        this.preferenceMgr = SharePreferenceMgr.shareInstance(context);
        this.proximityDataMsg = new KBProximityDataMsg();
    }

    @Override
    public void syncWristband(String addressNumber, BluetoothDevice device) {
        connect(addressNumber, device);
    }

    private void connect(String addressNumber, BluetoothDevice device) {

        // Each sync starts with no records left over from the one before.
        exposedWristbands.clear();

        KBeacon kBeacon = new KBeacon(addressNumber, context);
        currentBeacon = kBeacon;
        kBeacon.attach2Device(device, null);
        KBConnPara connPara = new KBConnPara();

        // On a false return, CONNECTION_FAILED and the finish are reported here at once, keyed by
        // the caller's addressNumber; results from later steps carry beacon.getMac() instead.
        if (!kBeacon.connectEnhanced(this.preferenceMgr.getSingleBeaconPassword(addressNumber), 20000, connPara, this.connStateDelegate)) {
            this.finishWithFeedback(addressNumber, WristbandFeedback.CONNECTION_FAILED, null);
            callback.onWristbandExtractionFinished();
        }
    }

    /**
     * Runs once the band is connected and asks how many records it holds; a failed request ends
     * the sync as EXTRACTION_FAILED.
     */
    private void readSensorInfo(final KBeacon kBeacon) {
        this.proximityDataMsg.readSensorDataInfo(kBeacon, (isSuccess, rspObj, error) -> {

            Message msg;
            if (!isSuccess) {
                msg = createMessage(303, kBeacon.getMac());
                messageHandler.sendMessage(msg);

                // disconnectRequested is set here, so the disconnect that follows is not reported
                // a second time as DISCONNECTED.
                disconnectBeacon(kBeacon);
                return;
            }

            KBProximityDataMsg.ReadSensorInfoRsp rspRet = (KBProximityDataMsg.ReadSensorInfoRsp) rspObj;

            // A count of -1 or 0 means nothing to read: code 301 reports success with an empty
            // list. For example, a count of 75 starts paging with 75 records left.
            boolean haveValidSensorData = rspRet.readInfoRecordNumber.intValue() != -1 && rspRet.readInfoRecordNumber.intValue() != 0;
            if (haveValidSensorData) {
                this.readSensorRecords(rspRet.readInfoRecordNumber.intValue(), kBeacon);
                return;
            }

            msg = createMessage(301, kBeacon.getMac());
            messageHandler.sendMessage(msg);
            disconnectBeacon(kBeacon);
        });

        // Watchdog: unless a 301, a 303 or the first page's request comes within 10000 ms, a timeout
        // result is delivered. It is posted after the request, so it also covers a response that
        // never comes.
        Message msg = createMessage(302, kBeacon.getMac());
        messageHandler.sendMessageDelayed(msg, 10000);
    }

    /**
     * Copies the MAC, nearby UTC time and nearby time of each record into a new ExposedWristband,
     * keeping their order; an empty page gives an empty list.
     */
    private List<ExposedWristband> toExposedWristbands(List<KBProximityRecord> records) {
        List<ExposedWristband> wristbands = new ArrayList<>();
        for (KBProximityRecord item : records) {

            ExposedWristband wristband = new ExposedWristband();
            wristband.setDetectedMacAddress(item.mMacAddress);
            wristband.setTimestamp(item.mNearbyUtcTime);
            wristband.setDuration(item.mNearbyTime);

            wristbands.add(wristband);
        }

        return wristbands;
    }

    /**
     * Reads one page of records and, while readDataNextNum is neither -1 nor 0, calls itself from
     * inside the response with the count still left.
     */
    private void readSensorRecords(final long ntotal, final KBeacon beacon) {
        this.proximityDataMsg.readSensorRecord(beacon, ntotal, 1, 30, (isSuccess, rspObj, error) -> {

            Message msg;
            if (!isSuccess) {
                msg = createMessage(303, beacon.getMac());
                messageHandler.sendMessage(msg);
                disconnectBeacon(beacon);
                return;
            }

            KBProximityDataMsg.ReadSensorDataRsp rspRet = (KBProximityDataMsg.ReadSensorDataRsp) rspObj;
            ArrayList<KBProximityRecord> records = rspRet.readDataRspNearbyList;
            List<ExposedWristband> wristbands = this.toExposedWristbands(records);
            this.exposedWristbands.addAll(wristbands);

            boolean needToReadNext = rspRet.readDataNextNum != -1 && rspRet.readDataNextNum != 0;
            if (needToReadNext) {
                // Example: with 75 records and a first page of 30, the next call asks with 45, and
                // after another 30 with 15.
                readSensorRecords(ntotal - records.size(), beacon);
                return;
            }

            // Last page reached: report success with all gathered records, then close the link,
            // which ends the sync.
            msg = createMessage(301, beacon.getMac());
            messageHandler.sendMessage(msg);
            disconnectBeacon(beacon);

        });

        // Each page replaces the watchdog of the step before it, so only a page that does not
        // answer times out; a 301 or 303 removes it.
        messageHandler.removeMessages(302);
        Message msg = createMessage(302, beacon.getMac());
        messageHandler.sendMessageDelayed(msg, 10000);
    }

    private Message createMessage(int what, String obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        return msg;
    }

    /**
     * Tolerates null because the timeout path passes currentBeacon. The flag is set before the
     * disconnect request, so the delegate already sees it set.
     */
    private void disconnectBeacon(KBeacon kBeacon) {
        if (null != kBeacon) {
            this.disconnectRequested = true;
            kBeacon.disconnect();
        }
    }

    private void clearDisconnectRequest() {
        this.disconnectRequested = false;
    }

    /**
     * Wraps the code, message and records into a WristbandSyncResult and hands it to the callback
     * on the calling thread.
     */
    private void deliverResult(String addressNumber, int feedbackCode, String feedbackMessage, List<ExposedWristband> wristbands) {

        WristbandSyncResult result = new WristbandSyncResult();

        result.setAddressNumber(addressNumber);
        result.setFeedbackCode(feedbackCode);
        result.setFeedbackMessage(feedbackMessage);
        result.setExposedWristbands(wristbands);

        callback.onWristbandDataExtracted(result);
    }

    /**
     * Every caller passes a null message, so results carry only the feedback code and the records.
     */
    private void finishWithFeedback(String addressNumber, WristbandFeedback feedback, String message) {
        this.deliverResult(addressNumber, feedback.getFeedbackCode(), message, this.exposedWristbands);
    }

    /**
     * Beacon event delegate
     */
    private final KBeacon.ConnStateDelegate connStateDelegate = (beacon, state, reason) -> {

        // Drives the sync: state 3 starts reading and state 0 closes it. Only state 0 calls
        // onWristbandExtractionFinished, so a sync that connects is finished there and nowhere
        // else.
        String macAddress = beacon.getMac();

        // state 3: connected, state 0: disconnected
        if (state == 3) {
            readSensorInfo(beacon);
        } else if (state == 0) {
            // The sync ends with the connection, so its watchdog goes too.
            messageHandler.removeMessages(302);

            // reason 6: authentication failed, reason 1: connection timeout
            if (reason == 6) {
                finishWithFeedback(macAddress, WristbandFeedback.AUTHENTICATION_FAILED, null);
            } else if (reason == 1) {
                finishWithFeedback(macAddress, WristbandFeedback.CONNECTION_TIMEOUT, null);
            } else if (!this.disconnectRequested) {
                finishWithFeedback(macAddress, WristbandFeedback.DISCONNECTED, null);
            }

            // Lowered here so the next sync starts with the flag down.
            this.clearDisconnectRequest();
            callback.onWristbandExtractionFinished();
        }
    };

    @SuppressLint("HandlerLeak")
    private class ExtractionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // msg.obj is the band's MAC, which becomes the result's address.
            switch (msg.what) {
                case 301:
                    //Success extraction
                    removeMessages(302);
                    finishWithFeedback((String) msg.obj, WristbandFeedback.EXTRACTION_SUCCESS, null);
                    break;
                // Reports EXTRACTION_TIMEOUT with whatever records were read so far, then disconnects,
                // which finishes the sync.
                case 302:
                    //Timeout extraction
                    finishWithFeedback((String) msg.obj, WristbandFeedback.EXTRACTION_TIMEOUT, null);
                    // currentBeacon is used because the message holds only the MAC.
                    disconnectBeacon(currentBeacon);
                    break;
                case 303:
                    //Failed extraction
                    removeMessages(302);
                    finishWithFeedback((String) msg.obj, WristbandFeedback.EXTRACTION_FAILED, null);
                    break;
            }
        }
    }
}
