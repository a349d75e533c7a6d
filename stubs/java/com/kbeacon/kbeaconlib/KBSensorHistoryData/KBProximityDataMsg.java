package com.kbeacon.kbeaconlib.KBSensorHistoryData;

import com.kbeacon.kbeaconlib.KBeacon;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the KBeacon library's proximity-history reader (a wristband device's library, not
 * served). It reads the connected simulated band, answering later on the main looper; reading a
 * band that is not connected fails.
 */
public class KBProximityDataMsg {

    public void readSensorDataInfo(KBeacon beacon, ReadSensorCallback callback) {
        beacon.postRadioCallback(() -> {
            List<KBProximityRecord> records = beacon.connectedRecords();
            if (records == null) {
                callback.onReadComplete(false, null, new Exception("not connected"));
                return;
            }
            ReadSensorInfoRsp rsp = new ReadSensorInfoRsp();
            rsp.readInfoRecordNumber = (long) records.size();
            callback.onReadComplete(true, rsp, null);
        });
    }

    /**
     * Reads the last leftToRead records of the band, oldest first, at most maxRecordNum of them;
     * readDataNextNum is the number still left after this page. The read order is not simulated.
     */
    public void readSensorRecord(KBeacon beacon, long leftToRead, int readOrder, int maxRecordNum, ReadSensorCallback callback) {
        beacon.postRadioCallback(() -> {
            List<KBProximityRecord> records = beacon.connectedRecords();
            if (records == null || leftToRead < 0 || leftToRead > records.size()) {
                callback.onReadComplete(false, null, new Exception("no such records"));
                return;
            }
            int from = records.size() - (int) leftToRead;
            int to = Math.min(records.size(), from + maxRecordNum);
            ReadSensorDataRsp rsp = new ReadSensorDataRsp();
            rsp.readDataRspNearbyList = new ArrayList<>(records.subList(from, to));
            rsp.readDataNextNum = records.size() - to;
            callback.onReadComplete(true, rsp, null);
        });
    }

    public interface ReadSensorCallback {
        void onReadComplete(boolean isSuccess, Object rspObj, Exception error);
    }

    public static class ReadSensorInfoRsp {
        public Long readInfoRecordNumber;
    }

    public static class ReadSensorDataRsp {
        public long readDataNextNum;
        public ArrayList<KBProximityRecord> readDataRspNearbyList;
    }
}
