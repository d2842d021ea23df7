/*
 * Reads Wi-Fi association details and GPS status for a Capacitor web layer, and also exposes a
 * server picker and a Wi-Fi lock. getInfo and getGps first check location permission; getInfo also
 * checks nearby-device permission on API 33+. If a permission is missing they request it and
 * finish in a permission callback that resolves with the same reader. readInfo turns placeholder
 * platform values into nulls. readGps lazily registers a GNSS status callback whose counters it
 * reports with the last GPS fix. setLock keeps a single Wi-Fi lock across calls, and
 * handleOnDestroy unregisters the GNSS callback.
 */
package net.selretor.survey;

import android.Manifest;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Native Wi-Fi and GPS readings for the survey client.
 */
@CapacitorPlugin(
    name = "SurveyWifi",
    permissions = {
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION }),
        // Requested on API 33+ only.
        @Permission(alias = "nearby", strings = { "android.permission.NEARBY_WIFI_DEVICES" })
    }
)
public class SurveyWifiPlugin extends Plugin {

    /** Read the current Wi-Fi association. */
    @PluginMethod
    public void getInfo(PluginCall call) {
        // Location is checked before nearby, so a call that lacks both permissions asks only for
        // location in this pass.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "afterPermission");
            return;
        }
        if (Build.VERSION.SDK_INT >= 33 && getPermissionState("nearby") != PermissionState.GRANTED) {
            requestPermissionForAlias("nearby", call, "afterPermission");
            return;
        }
        call.resolve(readInfo());
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        // Resolves without rechecking the grant result, so the caller reads the outcome from
        // location_permission and from null fields such as ssid.
        call.resolve(readInfo());
    }

    private JSObject readInfo() {
        Context ctx = getContext();
        JSObject out = new JSObject();
        out.put("available", true);

        // Context for why SSID/BSSID/RSSI may come back null.
        out.put("android_sdk", Build.VERSION.SDK_INT);
        out.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as enabled when either the GPS or the network provider is on; a missing
        // LocationManager counts as disabled.
        boolean locationEnabled = locationManager != null
            && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        out.put("location_enabled", locationEnabled); // system location switch
        out.put("location_permission", getPermissionState("location") == PermissionState.GRANTED);

        WifiManager wm = (WifiManager)
            ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The device and location context fields are already filled, so an unavailable result
        // still explains itself.
        if (wm == null) { out.put("available", false); return out; }

        WifiInfo wi = wm.getConnectionInfo();
        if (wi == null) { out.put("available", false); return out; }

        String ssid = wi.getSSID();
        // Android quotes the SSID and uses the literal "<unknown ssid>" when hidden/unauthorized.
        if (ssid != null) {
            // Strips one pair of surrounding quotes, turning "\"Lab\"" into Lab; a lone quote
            // character has length 1, so it is left as is.
            if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() >= 2)
                ssid = ssid.substring(1, ssid.length() - 1);
            if ("<unknown ssid>".equals(ssid)) ssid = null;
        }
        String bssid = wi.getBSSID();
        // Nulling the BSSID here also skips the channel-width lookup below, since that lookup
        // needs a real address to match.
        if (bssid != null && (bssid.equals("02:00:00:00:00:00") || bssid.equals("00:00:00:00:00:00")))
            bssid = null; // placeholder address, not a real BSSID

        out.put("ssid", ssid);
        // Uppercasing gives one consistent format; the scan match below compares ignoring case
        // anyway.
        out.put("bssid", bssid == null ? null : bssid.toUpperCase());

        int rssi = wi.getRssi();
        // -127 and 0 are both treated as no signal reading rather than real dBm values.
        out.put("rssi_dbm", (rssi == -127 || rssi == 0) ? null : rssi);

        int freq = wi.getFrequency();
        out.put("frequency_mhz", freq > 0 ? freq : null);
        out.put("channel", freq > 0 ? channelFor(freq) : null);
        // Band comes from frequency thresholds, and channel from channelFor: 2437 gives "2.4" and
        // channel 6, 5180 gives "5" and channel 36, and 5955 gives "6" and channel 1.
        out.put("band", freq >= 5925 ? "6" : freq >= 4900 ? "5" : freq > 0 ? "2.4" : null);

        int link = wi.getLinkSpeed();
        out.put("link_mbps", link > 0 ? link : null);

        // On older releases these keys are left out entirely rather than set to null.
        if (Build.VERSION.SDK_INT >= 29) {
            int tx = wi.getTxLinkSpeedMbps(), rx = wi.getRxLinkSpeedMbps();
            out.put("tx_mbps", tx > 0 ? tx : null);
            out.put("rx_mbps", rx > 0 ? rx : null);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            int std = wi.getWifiStandard();
            // Any standard not listed here, including unknown values, maps to null.
            String s = std == ScanResult.WIFI_STANDARD_11N ? "n"
                     : std == ScanResult.WIFI_STANDARD_11AC ? "ac"
                     : std == ScanResult.WIFI_STANDARD_11AX ? "ax"
                     : std == ScanResult.WIFI_STANDARD_11BE ? "be"
                     : std == ScanResult.WIFI_STANDARD_LEGACY ? "legacy" : null;
            out.put("wifi_standard", s);
        }

        // Resolve the channel width (MHz) from the matching ScanResult.
        out.put("channel_width_mhz", null);
        // getScanResults can throw SecurityException, in which case channel_width_mhz stays null.
        try {
            if (bssid != null) {
                for (ScanResult r : wm.getScanResults()) {
                    // Only the first scan entry with a matching BSSID is used; the loop breaks
                    // even when its width is unrecognised, which leaves null. An 80+80 MHz entry
                    // is reported as 160.
                    if (r.BSSID == null || !r.BSSID.equalsIgnoreCase(bssid)) continue;
                    int w = 0;
                    if      (r.channelWidth == ScanResult.CHANNEL_WIDTH_20MHZ)  w = 20;
                    else if (r.channelWidth == ScanResult.CHANNEL_WIDTH_40MHZ)  w = 40;
                    else if (r.channelWidth == ScanResult.CHANNEL_WIDTH_80MHZ)  w = 80;
                    else if (r.channelWidth == ScanResult.CHANNEL_WIDTH_160MHZ
                          || r.channelWidth == ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ) w = 160;
                    else if (Build.VERSION.SDK_INT >= 33
                          && r.channelWidth == ScanResult.CHANNEL_WIDTH_320MHZ) w = 320;
                    if (w > 0) out.put("channel_width_mhz", w);
                    break;
                }
            }
        } catch (SecurityException ignored) { /* scan results need location permission */ }

        String mac = wi.getMacAddress();
        // The 02:00:00:00:00:00 placeholder becomes null, like the BSSID above.
        out.put("mac", mac != null && !mac.equals("02:00:00:00:00:00") ? mac.toUpperCase() : null);
        return out;
    }

    // Uses 5 MHz channel spacing from a per-band base frequency: 2412 gives (2412-2407)/5 = 1,
    // 5180 gives (5180-5000)/5 = 36, and 2484 is a fixed special case, channel 14.
    private static int channelFor(int freqMHz) {
        if (freqMHz == 2484) return 14;
        if (freqMHz < 2484) return (freqMHz - 2407) / 5;
        if (freqMHz >= 5925) return (freqMHz - 5950) / 5; // 6 GHz
        return (freqMHz - 5000) / 5;
    }

    // ---- GPS ----------------------------------------------------------------

    private int satsInView = -1, satsUsed = -1;
    // -1 means no satellite status has arrived yet; readGps reports these fields as null until
    // then.
    private float cn0Avg = -1f;
    // Non-null while registered with LocationManager; it guards against registering twice.
    private GnssStatus.Callback gnssCb;

    private void ensureGnss() {
        // Does nothing until permission is granted, so the first successful getGps usually reports
        // null satellite fields because no status has been delivered yet.
        if (gnssCb != null) return;
        if (getPermissionState("location") != PermissionState.GRANTED) return;
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        gnssCb = new GnssStatus.Callback() {
            @Override public void onSatelliteStatusChanged(GnssStatus s) {
                // C/N0 is averaged only over satellites used in the fix; for example, three used
                // satellites at 30, 35 and 40 dB-Hz give 35.
                int inView = s.getSatelliteCount(), used = 0;
                float sum = 0; int n = 0;
                for (int i = 0; i < inView; i++) {
                    if (s.usedInFix(i)) {
                        used++; sum += s.getCn0DbHz(i); n++;
                    }
                }
                satsInView = inView; satsUsed = used;
                cn0Avg = n > 0 ? sum / n : -1f;
            }
        };
        // A main-looper Handler delivers the callbacks on the main thread. On SecurityException
        // the field is reset, so a later call retries registration.
        try { lm.registerGnssStatusCallback(gnssCb, new Handler(Looper.getMainLooper())); }
        catch (SecurityException ignored) { gnssCb = null; }
    }

    @Override
    protected void handleOnDestroy() {
        if (gnssCb == null) return;
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Clearing the field lets a later ensureGnss register again.
        if (lm != null) lm.unregisterGnssStatusCallback(gnssCb);
        gnssCb = null;
    }

    /** GPS snapshot: sats / C/No / fix age / accuracy / speed / alt. */
    @PluginMethod
    public void getGps(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "afterGpsPermission");
            return;
        }
        call.resolve(readGps());
    }

    @PermissionCallback
    private void afterGpsPermission(PluginCall call) { call.resolve(readGps()); }

    private JSObject readGps() {
        ensureGnss();
        JSObject out = new JSObject();
        out.put("sats_in_view", satsInView < 0 ? null : satsInView);
        out.put("sats_used", satsUsed < 0 ? null : satsUsed);
        // Rounds to one decimal: 31.46 becomes 315 / 10.0 = 31.5.
        out.put("cn0_dbhz", cn0Avg < 0 ? null : Math.round(cn0Avg * 10) / 10.0);
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            try {
                Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                out.put("gps_fix_age_s", loc == null ? null
                    : Math.round((System.currentTimeMillis() - loc.getTime()) / 100.0) / 10.0);
                out.put("gps_accuracy_m", loc == null ? null
                    : Math.round(loc.getAccuracy() * 10) / 10.0);
                out.put("gps_speed_mps", loc != null && loc.hasSpeed()
                    ? Math.round(loc.getSpeed() * 10) / 10.0 : null);
                out.put("gps_altitude_m", loc != null && loc.hasAltitude()
                    ? (double) Math.round(loc.getAltitude()) : null);
            } catch (SecurityException ignored) {}
        }
        return out;
    }

    /** Let the surveyor pick the server at runtime. */
    @PluginMethod
    public void chooseServer(PluginCall call) {
        // The picker is shown on the UI thread, and the call resolves right away without waiting
        // for the surveyor's choice; the cast needs the host activity to be MainActivity.
        getActivity().runOnUiThread(() ->
            ((MainActivity) getActivity()).showServerPicker(null));
        call.resolve();
    }

    /** Current server URL as reported by the activity. */
    @PluginMethod
    public void getServer(PluginCall call) {
        JSObject out = new JSObject();
        // Reads the URL straight from the activity on the calling thread.
        out.put("url", ((MainActivity) getActivity()).serverUrl());
        call.resolve(out);
    }

    // ---- Wi-Fi lock: keep the radio awake during tests ----

    private WifiManager.WifiLock lock;

    /** Acquire or release a non-reference-counted Wi-Fi lock per the "enabled" flag. */
    @PluginMethod
    public void setLock(PluginCall call) {
        // A missing or null "enabled" counts as false, so a bare call releases the lock.
        boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        WifiManager wm = (WifiManager)
            getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) { call.reject("no wifi service"); return; }
        try {
            if (on) {
                if (lock == null) {
                    // LOW_LATENCY on Q+, HIGH_PERF on older releases.
                    int mode = Build.VERSION.SDK_INT >= 29
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                    // The lock is created once and reused by later calls.
                    lock = wm.createWifiLock(mode, "dover-survey-test");
                    // Without reference counting, one release frees the lock however many times it
                    // was acquired; the isHeld check below also avoids acquiring it twice.
                    lock.setReferenceCounted(false);
                }
                if (!lock.isHeld()) lock.acquire();
            } else if (lock != null && lock.isHeld()) {
                lock.release();
            }
            JSObject out = new JSObject();
            // Reports the state after the change; a release request when no lock exists gives held
            // false.
            out.put("held", lock != null && lock.isHeld());
            call.resolve(out);
        } catch (Exception e) {
            // Any failure from creating, acquiring or releasing the lock rejects the call with the
            // exception message.
            call.reject("wifi lock failed: " + e.getMessage());
        }
    }

}
