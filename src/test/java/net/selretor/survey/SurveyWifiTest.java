/*
 * Checks the SurveyWifi bridge methods getInfo, getGps and setLock, called as the web client calls
 * them. Permissions are asked for one at a time: location first, and nearby Wi-Fi only once
 * location is granted. userAnswers() waits for each request and replies as the user would. getInfo
 * is checked on how it turns the shadowed WifiInfo and scan results into JSON, including channel
 * arithmetic and the placeholder values Android reports. getGps is checked on the satellite counts
 * from GnssStatus and the rounded values of the last GPS fix.
 */
package net.selretor.survey;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

public class SurveyWifiTest extends SurveyTest {

    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Requested by getInfo once location is granted; the shadow app grants it by this string.
     */
    private static final String NEARBY = "android.permission.NEARBY_WIFI_DEVICES";

    private MainActivity activity;
    private WifiManager wifi;

    @Before
    public void start() {
        activity = startFixed("https://127.0.0.9").get();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.emptyList());   // as Android gives with no scan
    }

    /** Answers Android's request for permission as the user would, once it is asked. */
    private void userAnswers(String permission, boolean grant) throws Exception {
        // The request is posted from the bridge call, so the test polls until Robolectric records
        // it.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Exactly one permission must be asked at a time.
        assertArrayEquals(new String[] {permission}, asked.requestedPermissions);
        if (grant) {
            // The grant is made before the result is delivered, so that any later permission check
            // sees it.
            shadowOf(app).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {grant ? PERMISSION_GRANTED : PERMISSION_DENIED});
    }

    private static WifiInfo connected(String ssid, String bssid, int rssi, int frequency) {
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID(ssid);
        shadowOf(wi).setBSSID(bssid);
        shadowOf(wi).setRssi(rssi);
        shadowOf(wi).setFrequency(frequency);
        return wi;
    }

    private JSONObject info(WifiInfo wi) throws Exception {
        // Granting both up front keeps getInfo from asking, so call() can wait for its answer
        // directly.
        shadowOf(app).grantPermissions(LOCATION, NEARBY);
        shadowOf(wifi).setConnectionInfo(wi);
        return call(activity, "getInfo", "{}").getJSONObject("data");
    }

    @Test
    public void getInfoAsksForLocationAndResolvesWhenDenied() throws Exception {
        String id = send(activity, "getInfo", "{}");
        userAnswers(LOCATION, false);
        JSONObject data = answer(activity, id).getJSONObject("data");
        assertFalse(data.getBoolean("location_permission"));
        assertEquals(35, data.getInt("android_sdk"));
    }

    @Test
    public void getInfoAsksForNearbyWifiOnceLocationIsGranted() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        String id = send(activity, "getInfo", "{}");
        userAnswers(NEARBY, true);
        assertTrue(answer(activity, id).getJSONObject("data").getBoolean("location_permission"));
    }

    @Test
    public void getInfoReadsTheConnectedNetwork() throws Exception {
        // 5180 MHz is channel 36 in the 5 GHz band: (5180 − 5000) / 5 = 36.
        WifiInfo wi = connected("field-net", "aa:bb:cc:dd:ee:ff", -55, 5180);
        wi.setLinkSpeed(433);
        wi.setTxLinkSpeedMbps(400);
        wi.setRxLinkSpeedMbps(300);
        wi.setWifiStandard(ScanResult.WIFI_STANDARD_11AC);
        shadowOf(wi).setMacAddress("12:34:56:78:9a:bc");
        ScanResult other = new ScanResult();
        other.BSSID = "11:22:33:44:55:66";
        other.channelWidth = ScanResult.CHANNEL_WIDTH_20MHZ;
        ScanResult same = new ScanResult();
        // The scan result matches the connected BSSID despite different case, so its 80 MHz width
        // is reported rather than the 20 MHz of the other entry.
        same.BSSID = "AA:BB:CC:DD:EE:FF";
        same.channelWidth = ScanResult.CHANNEL_WIDTH_80MHZ;
        shadowOf(wifi).setScanResults(Arrays.asList(other, same));
        JSONObject data = info(wi);
        assertEquals("field-net", data.getString("ssid"));
        // The BSSID and, below, the MAC are reported in upper case.
        assertEquals("AA:BB:CC:DD:EE:FF", data.getString("bssid"));
        assertEquals(-55, data.getInt("rssi_dbm"));
        assertEquals(36, data.getInt("channel"));
        assertEquals("5", data.getString("band"));
        assertEquals(433, data.getInt("link_mbps"));
        assertEquals(400, data.getInt("tx_mbps"));
        assertEquals(300, data.getInt("rx_mbps"));
        assertEquals("ac", data.getString("wifi_standard"));
        assertEquals(80, data.getInt("channel_width_mhz"));
        assertEquals("12:34:56:78:9A:BC", data.getString("mac"));
    }

    @Test
    public void getInfoReadsPlaceholdersAsNull() throws Exception {
        // "<unknown ssid>", the 02:00:00:00:00:00 address and −127 dBm are Android placeholders,
        // and each must become null.
        WifiInfo wi = connected("<unknown ssid>", "02:00:00:00:00:00", -127, 2412);
        shadowOf(wi).setMacAddress("02:00:00:00:00:00");
        JSONObject data = info(wi);
        // The channel width is null as well, because start() left no scan results to match.
        for (String field : new String[] {"ssid", "bssid", "rssi_dbm", "mac", "channel_width_mhz"}) {
            assertTrue(field, data.isNull(field));
        }
        // An all-zero BSSID is also treated as unknown.
        assertTrue(info(connected("field-net", "00:00:00:00:00:00", -60, 2412)).isNull("bssid"));
    }

    @Test
    public void getInfoGivesChannelAndBandOfTheOtherBands() throws Exception {
        // 2412 gives (2412 − 2407) / 5 = 1, 2484 is channel 14, and 5955 gives (5955 − 5950) / 5 =
        // 1 in the 6 GHz band.
        int[][] expected = {{2412, 1}, {2484, 14}, {5955, 1}};   // 5180 is the connected network's
        String[] bands = {"2.4", "2.4", "6"};
        for (int i = 0; i < expected.length; i++) {
            JSONObject data = info(connected("field-net", "aa:bb:cc:dd:ee:ff", -55, expected[i][0]));
            assertEquals(expected[i][1], data.getInt("channel"));
            assertEquals(bands[i], data.getString("band"));
        }
    }

    @Test
    public void getGpsAsksForLocationThenGivesSatellitesAndTheLastFix() throws Exception {
        String id = send(activity, "getGps", "{}");
        userAnswers(LOCATION, true);
        JSONObject before = answer(activity, id).getJSONObject("data");
        // Before any GNSS status arrives, the satellite fields are null rather than zero.
        assertTrue(before.isNull("sats_in_view") && before.isNull("sats_used") && before.isNull("cn0_dbhz"));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Three satellites are in view with C/N0 values of 30, 41 and 12; the eighth argument
        // marks the first two as used in the fix.
        shadowOf(lm).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30f, 0, 0, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 41f, 0, 0, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 12f, 0, 0, true, true, false, false, 0, false, 0)
                .build());
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis() - 12_300);
        fix.setAccuracy(4.26f);
        fix.setSpeed(1.04f);
        fix.setAltitude(102.6);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        JSONObject gps = call(activity, "getGps", "{}").getJSONObject("data");
        assertEquals(3, gps.getInt("sats_in_view"));
        assertEquals(2, gps.getInt("sats_used"));
        // 35.5 is the mean over the used satellites, (30 + 41) / 2; counting all three would give
        // about 27.7.
        assertEquals(35.5, gps.getDouble("cn0_dbhz"), 0);
        // The fix is 12.3 s old; the tolerance allows for the time the call takes.
        assertEquals(12.3, gps.getDouble("gps_fix_age_s"), 0.15);
        // Accuracy and speed are rounded to one decimal (4.26 → 4.3, 1.04 → 1.0), and altitude to
        // whole metres (102.6 → 103.0).
        assertEquals(4.3, gps.getDouble("gps_accuracy_m"), 0);
        assertEquals(1.0, gps.getDouble("gps_speed_mps"), 0);
        assertEquals(103.0, gps.getDouble("gps_altitude_m"), 0);
    }

    @Test
    public void setLockHoldsTheWifiLockUntilReleased() throws Exception {
        assertTrue(call(activity, "setLock", "{\"enabled\":true}").getJSONObject("data").getBoolean("held"));
        assertFalse(call(activity, "setLock", "{\"enabled\":false}").getJSONObject("data").getBoolean("held"));
        assertTrue(call(activity, "setLock", "{\"enabled\":true}").getJSONObject("data").getBoolean("held"));
        // With no "enabled" option the lock is released, as with false.
        assertFalse(call(activity, "setLock", "{}").getJSONObject("data").getBoolean("held"));
    }
}
