package net.selretor.survey;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import stubs.SurveyNode;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app under Robolectric, with stand-in survey nodes on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class SurveyTest {

    final Application app = RuntimeEnvironment.getApplication();
    private final List<SurveyNode> nodes = new ArrayList<>();
    private int calls;

    @Before
    public void forgetResolved() throws Exception {
        resolved(null, 0);
    }

    @After
    public void stopNodes() {
        for (SurveyNode n : nodes) {
            n.stop();
        }
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
    }

    /** Sets MainActivity's auto-resolved URL and when it was resolved. */
    static void resolved(String url, long at) throws Exception {
        Field f = MainActivity.class.getDeclaredField("resolvedUrl");
        f.setAccessible(true);
        f.set(null, url);
        f = MainActivity.class.getDeclaredField("resolvedAt");
        f.setAccessible(true);
        f.set(null, at);
    }

    /** Starts a stand-in node and adds its certificate to the default trust, as on the tablet. */
    void node(String ip, String mode, String certName, boolean ok) throws Exception {
        nodes.add(new SurveyNode(ip, mode, "node-" + ip, certName, ok));
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        for (SurveyNode n : nodes) {
            trust.setCertificateEntry("node" + trust.size(), n.certificate);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** The tablet's Wi-Fi on this machine's loopback: 127.0.0.1, mask /24. */
    void onLoopback() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = Integer.reverseBytes(0x7F000001);
        dhcp.netmask = Integer.reverseBytes(0xFFFFFF00);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** Starts MainActivity with the server fixed to url, so that nothing resolves in the background. */
    ActivityController<MainActivity> startFixed(String url) {
        prefs().edit().putString(MainActivity.KEY_MODE, "manual").putString(MainActivity.KEY_SERVER, url).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static String loaded(ActivityController<MainActivity> c) {
        return shadowOf(c.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds; fails after 30 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        idle();
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Sends a SurveyWifi call as the survey web client does; gives its callback id. */
    String send(MainActivity activity, String method, String options) {
        String id = "\"callbackId\":\"" + ++calls + "\"";
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage("{" + id + ",\"pluginId\":\"SurveyWifi\",\"methodName\":\"" + method
                        + "\",\"options\":" + options + "}");
        return id;
    }

    /** The answer to the call id that the bridge sends back to the web client. */
    static JSONObject answer(MainActivity activity, String id) throws Exception {
        WebView web = activity.getBridge().getWebView();
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains(id));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
    }

    JSONObject call(MainActivity activity, String method, String options) throws Exception {
        return answer(activity, send(activity, method, options));
    }
}
