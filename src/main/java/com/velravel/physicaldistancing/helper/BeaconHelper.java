/*
 * Advertises this phone as a beacon and periodically ranges for nearby beacons that carry the same
 * configured UUID, turning each sighting into an Exposure that is handed to the Listener in
 * batches. initBeaconTransmitter stores the transmitter config and starts advertising.
 * initBeaconScanner must come after it, because configureScanner reads the beacon layout from that
 * config; it then binds to the AltBeacon service and builds the ScanTimerHelper. Once the service
 * connects, the timer opens scan windows; each window clears the exposure map, ranges, and on
 * closing submits what it collected.
 */
package com.velravel.physicaldistancing.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.RemoteException;

import com.velravel.physicaldistancing.R;
import com.velravel.physicaldistancing.activity.MainActivity;
import com.velravel.physicaldistancing.model.Exposure;
import com.velravel.physicaldistancing.model.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

public class BeaconHelper implements BeaconConsumer, RangeNotifier, ScanTimerHelper.Listener {

    public interface Listener {
        void submitBatchExposure(List<Exposure> exposures);
    }

    private Context context;

    private Listener listener;

    private BeaconManager beaconManager;
    private BeaconTransmitter beaconTransmitter;
    private Region allBeaconsRegion;
    private Source source;

    /**
     * Keyed by exposure key, so a beacon counts once per scan window; the LinkedHashMap keeps the
     * batch in first-sighting order.
     */
    private HashMap<String, Exposure> exposures = new LinkedHashMap<>();
    private ScanTimerHelper scanTimerHelper;

    private Map<String, String> transmitterConfig;
    private Map<String, String> scannerConfig;

    /**
     * True after a successful init or enable until a disable completes; while it is true, both
     * init calls and enable do nothing.
     */
    private boolean active = false;

    /**
     * Set only by initBeaconScanner and never reset by disable.
     */
    private boolean scannerInitialized = false;

    private BackgroundPowerSaver backgroundPowerSaver;

    public BeaconHelper(Context context, Listener listener) {
        // With every identifier null the region matches all beacons; the UUID filter is applied
        // later, in matchesBeaconUuid.
        this.allBeaconsRegion = new Region("all-beacons-region", null, null, null);
        this.source = new Source(Build.MANUFACTURER, Build.DEVICE, Build.MODEL);
        this.context = context;
        this.listener = listener;
    }

    private void startTransmitting() {
        try {
            // The transmitter is built once; a later enable only restarts advertising, with the
            // values reread from the config.
            if (beaconTransmitter == null) {
                BeaconParser beaconParser = new BeaconParser();
                beaconParser.setBeaconLayout(transmitterConfig.get("IBEACON_LAYOUT"));
                beaconTransmitter = new BeaconTransmitter(getApplicationContext(), beaconParser);
            }

            String uuid = transmitterConfig.get("UUID");
            String majorId = transmitterConfig.get("MAJOR_ID");
            String minorId = transmitterConfig.get("MINOR_ID");
            // The manufacturer id is hex text, so "1A" gives 26, while tx power is decimal; a bad
            // number or a missing key is caught below and only printed, and the device is then not
            // advertising.
            int beaconManufacturerId = Integer.parseInt(transmitterConfig.get("BEACON_MANUFACTURER_ID"), 16);
            int txPower = Integer.parseInt(transmitterConfig.get("BEACON_TX_POWER"));

            Beacon beacon = new Beacon.Builder()
                    .setId1(uuid)
                    .setId2(majorId)
                    .setId3(minorId)
                    .setManufacturer(beaconManufacturerId)
                    .setTxPower(txPower)
                    .setDataFields(Arrays.asList(0L))
                    .build();

            beaconTransmitter.startAdvertising(beacon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches when the first identifier, read as a UUID, equals the configured UUID ignoring case;
     * a beacon without a first identifier never matches.
     */
    private boolean matchesBeaconUuid(Beacon beacon) {
        if (beacon.getId1() == null) {
            return false;
        }
        String beaconUuid = beacon.getId1().toUuid().toString();
        return transmitterConfig.get("UUID").equalsIgnoreCase(beaconUuid);
    }

    private void createScanTimer() {
        scanTimerHelper = new ScanTimerHelper(Integer.parseInt(scannerConfig.get("SCAN_DURATION")),
                Integer.parseInt(scannerConfig.get("SCAN_PERIOD")), this);
    }

    private void stopTransmitting() {
        if (beaconTransmitter != null) {
            beaconTransmitter.stopAdvertising();
        }
    }

    private void stopForegroundScanning() {
        beaconManager.disableForegroundServiceScanning();
    }

    /**
     * BeaconConsumer contract: BeaconManager binds its scanning service through the consumer, so
     * these calls delegate to the stored context.
     */
    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return context.bindService(intent, serviceConnection, flags);
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        // For each beacon with the shared UUID, an Exposure is built but stored only if its key is
        // new in this window, so the first sighting's timestamp, distance and RSSI are kept; three
        // sightings of one key leave one entry.
        if (!collection.isEmpty()) {
            for (Beacon beacon : collection) {
                if (matchesBeaconUuid(beacon)) {
                    Exposure exposure = buildExposure(beacon);
                    if (!exposures.containsKey(exposure.getExposureKey())) {
                        exposures.put(exposure.getExposureKey(), exposure);
                    }
                }
            }
        }
    }

    /**
     * All steps share one try, so if one throws, the later steps are skipped and active stays
     * true; a later call then retries the whole sequence.
     */
    public void disableTransmittingAndMonitoring() {
        if (active) {
            try {
                beaconManager.unbind(this);
                beaconManager.removeAllRangeNotifiers();
                beaconManager.stopRangingBeaconsInRegion(allBeaconsRegion);
                stopTransmitting();
                stopForegroundScanning();
                scanTimerHelper.stopScanTimer();
                active = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reuses the configs and the ScanTimerHelper stored by the init calls; onBeaconServiceConnect
     * restarts that same timer, so initBeaconScanner must have run first.
     */
    public void enableTransmittingAndMonitoring() {
        if (!active) {
            startTransmitting();
            configureScanner();
            beaconManager.bind(this);
            active = true;
        }
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    /**
     * Unlike enable, this also records scannerInitialized and creates the scan timer from
     * SCAN_DURATION and SCAN_PERIOD, both in seconds.
     */
    public void initBeaconScanner(Map<String, String> scannerConfig) {
        if (!active) {
            this.scannerConfig = scannerConfig;
            configureScanner();
            beaconManager.bind(this);
            active = true;
            scannerInitialized = true;
            createScanTimer();
        }
    }

    public void initBeaconTransmitter(Map<String, String> transmitterConfig) {
        if (!active) {
            this.transmitterConfig = transmitterConfig;
            startTransmitting();
        }
    }

    public boolean isBeaconInitialized() {
        return scannerInitialized;
    }

    /**
     * Runs once the service is bound: the helper is registered for range callbacks, and then the
     * timer opens its first window immediately.
     */
    @Override
    public void onBeaconServiceConnect() {
        beaconManager.addRangeNotifier(this);

        scanTimerHelper.startScanPeriod();
    }

    @Override
    public void onScanDurationStart() {
        try {
            // Clearing first means each batch holds only the beacons seen in this window.
            exposures.clear();
            beaconManager.startRangingBeaconsInRegion(allBeaconsRegion);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScanDurationStop() {
        try {
            beaconManager.stopRangingBeaconsInRegion(allBeaconsRegion);
            // The values are copied into a new list, so clearing the map for the next window
            // leaves the submitted batch intact; an empty window submits an empty list.
            listener.submitBatchExposure(new ArrayList<>(exposures.values()));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    /**
     * Builds the foreground-service notification, whose tap opens MainActivity in a fresh task; on
     * Android O and later a channel whose id is the app name string is registered first.
     */
    private void configureScanner() {
        //region Android Oreo notification
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(context.getString(R.string.notification_foreground_title));

        Intent intent = MainActivity.newIntent(getApplicationContext());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(context.getString(R.string.app_name),
                    context.getString(R.string.notification_foreground_name),
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription(context.getString(R.string.app_name));

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            builder.setChannelId(notificationChannel.getId());
        }

        // endregion

        if (beaconManager == null) {
            BeaconManager.setDebug(false);
            // The manager and its parser are set up once, so a re-enable adds no second parser;
            // the layout is read from transmitterConfig, which must already be stored.
            beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());

            BeaconParser beaconParser = new BeaconParser();
            beaconParser.setBeaconLayout(transmitterConfig.get("IBEACON_LAYOUT"));
            beaconManager.getBeaconParsers().add(beaconParser);
        }

        int notificationId = Integer.parseInt(scannerConfig.get("FOREGROUND_NOTIFICATION_ID"));
        beaconManager.enableForegroundServiceScanning(builder.build(), notificationId);

        boolean enableScheduledJobs = Boolean.valueOf(scannerConfig.get("ENABLE_SCHEDULED_SCAN_JOBS"));
        int backgroundScanPeriod = Integer.parseInt(scannerConfig.get("BACKGROUND_SCAN_PERIOD"));

        beaconManager.setEnableScheduledScanJobs(enableScheduledJobs);
        // With no pause between background cycles, background scanning is continuous; each cycle
        // lasts BACKGROUND_SCAN_PERIOD milliseconds.
        beaconManager.setBackgroundBetweenScanPeriod(0);
        beaconManager.setBackgroundScanPeriod(backgroundScanPeriod);

        // Constructing it is what takes effect: it registers for activity lifecycle callbacks,
        // which are never removed, so it is made once.
        if (backgroundPowerSaver == null) {
            backgroundPowerSaver = new BackgroundPowerSaver(getApplicationContext());
        }
    }

    private Exposure buildExposure(Beacon beacon) {

        Exposure exposure = new Exposure();
        exposure.setTimestamp(System.currentTimeMillis());
        // The company and user ids come from the second and third identifiers as ints; source
        // describes this phone, not the beacon that was seen.
        exposure.setOtherBeaconCompanyId(beacon.getId2().toInt());
        exposure.setOtherBeaconUserId(beacon.getId3().toInt());
        exposure.setDistance(beacon.getDistance());
        exposure.setRssi(beacon.getRssi());
        exposure.setTxPower(beacon.getTxPower());
        exposure.setSource(source);

        return exposure;
    }
}
