package net.selretor.survey;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.CapConfig;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Keeps the field tablet pointed at the right survey server.
 *
 * The server URL is set on the native config at runtime rather than taken from the
 * bundled config.
 *
 *   auto   (default) — prefer a node found on the local WiFi network, remember its IP,
 *          otherwise fall back to the hub. Re-resolved in the background when there is
 *          no result yet or the last one is older than two minutes.
 *   manual — a specific address the user picked.
 *
 * A TLS hostname mismatch is only accepted when the certificate is issued to the
 * survey host, so a LAN box can only be *another survey node*, not impersonate
 * the hub.
 */
public class MainActivity extends BridgeActivity {

    static final String HUB_URL = "https://hub.fieldnodes.example";
    static final String PREFS = "survey";
    static final String KEY_MODE = "mode";        // "auto" | "manual"
    static final String KEY_SERVER = "server_url";  // the manually chosen URL
    static final String KEY_LAST_LOCAL = "last_local_ip";

    private static String resolvedUrl;       // auto-resolved URL (process lifetime)
    private static long resolvedAt;
    private boolean pickerOpen = false;

    SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    boolean isAuto() {
        return "auto".equals(prefs().getString(KEY_MODE, "auto"));
    }

    String serverUrl() {
        if (isAuto()) {
            return resolvedUrl != null ? resolvedUrl : HUB_URL;
        }
        return prefs().getString(KEY_SERVER, HUB_URL);
    }

    String serverHost() {
        return Uri.parse(serverUrl()).getHost();
    }

    String modeLabel() {
        return isAuto() ? "auto (local node when one answers)" : "fixed";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must register before super.onCreate() initialises the bridge.
        registerPlugin(SurveyWifiPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void load() {
        if (config == null) {
            config = CapConfig.loadDefault(this);
        }
        // The server URL is set here; it stays unset while an auto resolve is pending.
        boolean needResolve = isAuto()
                && (resolvedUrl == null || (System.currentTimeMillis() - resolvedAt) > 120_000L);
        setServerInConfig(needResolve ? null : serverUrl());

        super.load();
        bridge.setWebViewClient(new SurveyWebViewClient());
        // Capacitor 3.9.0's setter only stores the client; the WebView is handed it here.
        bridge.getWebView().setWebViewClient(bridge.getWebViewClient());

        if (needResolve) {
            discover();                        // background scan, then recreate()
        } else {
            bridge.getWebView().loadUrl(serverUrl());
        }
    }

    /** Set (or clear) server.url on the loaded config before the bridge starts. */
    private void setServerInConfig(String url) {
        try {
            Field f = CapConfig.class.getDeclaredField("serverUrl");
            f.setAccessible(true);
            f.set(config, url);
        } catch (Exception e) {
            if (url != null) {
                config = new CapConfig.Builder(this).setServerUrl(url).create();
            }
        }
    }

    // --- discovery ----------------------------------------------------------

    /** Full resolve: remembered field node, then a WiFi scan, then the hub; then recreate. */
    private void discover() {
        new Thread(() -> {
            String found = null;
            String remembered = prefs().getString(KEY_LAST_LOCAL, null);
            if (remembered != null) {
                NodeScanner.Node node = NodeScanner.probe(remembered, 900);
                if (node != null && "field".equals(node.mode)) {
                    found = "https://" + node.ip;
                }
            }
            if (found == null) {
                for (NodeScanner.Node n : NodeScanner.scan(this)) {
                    if ("field".equals(n.mode)) {
                        found = "https://" + n.ip;
                        prefs().edit().putString(KEY_LAST_LOCAL, n.ip).apply();
                        break;
                    }
                }
            }
            resolvedUrl = found != null ? found : HUB_URL;
            resolvedAt = System.currentTimeMillis();
            runOnUiThread(this::recreate);
        }).start();
    }

    // --- user control -------------------------------------------------------

    /** Lets the user choose the server; an optional problem is shown above the current setting. */
    public void showServerPicker(String problem) {
        if (pickerOpen) {
            return;
        }
        pickerOpen = true;
        String current = serverUrl() + "\nMode: " + modeLabel();
        String message = (problem == null ? "" : problem + "\n\n") + "Now: " + current;

        String[] actions = {"Automatic: local node if one answers, else hub",
                "Scan and pick a node", "Use the hub", "Type an address"};
        new AlertDialog.Builder(this)
                .setTitle("Survey server")
                .setMessage(message)
                .setItems(actions, (d, which) -> {
                    pickerOpen = false;
                    if (which == 0) {
                        prefs().edit().putString(KEY_MODE, "auto").apply();
                        resolvedUrl = null;
                        recreate();
                    } else if (which == 1) {
                        scanAndPick();
                    } else if (which == 2) {
                        setServer(HUB_URL);
                    } else {
                        typeAddress();
                    }
                })
                .setNegativeButton("Cancel", (d, w) -> pickerOpen = false)
                .setOnCancelListener(d -> pickerOpen = false)
                .show();
    }

    private void scanAndPick() {
        ProgressDialog dlg = ProgressDialog.show(this, null,
                "Scanning the WiFi network for survey nodes…", true, false);
        new Thread(() -> {
            List<NodeScanner.Node> nodes = NodeScanner.scan(this);
            runOnUiThread(() -> {
                dlg.dismiss();
                if (nodes.isEmpty()) {
                    showServerPicker("No survey node answered on this WiFi network.");
                    return;
                }
                String[] labels = new String[nodes.size()];
                for (int i = 0; i < nodes.size(); i++) {
                    labels[i] = nodes.get(i).label();
                }
                new AlertDialog.Builder(this)
                        .setTitle("Nodes found")
                        .setItems(labels, (d, which) -> {
                            prefs().edit().putString(KEY_LAST_LOCAL, nodes.get(which).ip).apply();
                            setServer("https://" + nodes.get(which).ip);
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            });
        }).start();
    }

    private void typeAddress() {
        EditText input = new EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("192.168.1.50 or hub.fieldnodes.example");
        new AlertDialog.Builder(this)
                .setTitle("Server address")
                .setView(input)
                .setPositiveButton("Use", (d, w) -> {
                    String v = input.getText().toString().trim()
                            .replaceAll("^https?://", "").replaceAll("/.*$", "");
                    if (!v.isEmpty()) {
                        setServer("https://" + v);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Pin the server to an explicit address and reload. */
    public void setServer(String url) {
        prefs().edit().putString(KEY_MODE, "manual").putString(KEY_SERVER, url).apply();
        recreate();
    }

    // --- TLS: a hostname mismatch passes only with a certificate issued to the survey host ---

    class SurveyWebViewClient extends BridgeWebViewClient {

        SurveyWebViewClient() {
            super(MainActivity.this.bridge);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            String host = Uri.parse(error.getUrl()).getHost();
            SslCertificate cert = error.getCertificate();
            String cn = cert != null && cert.getIssuedTo() != null ? cert.getIssuedTo().getCName() : "";
            boolean hostnameOnly = error.getPrimaryError() == SslError.SSL_IDMISMATCH
                    && !error.hasError(SslError.SSL_EXPIRED) && !error.hasError(SslError.SSL_NOTYETVALID);

            if (host != null && host.equals(serverHost()) && hostnameOnly
                    && NodeScanner.SURVEY_HOST.equalsIgnoreCase(cn)) {
                handler.proceed();   // wanted host, certificate issued to the survey host
            } else {
                handler.cancel();    // any other error → never
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (request.isForMainFrame()) {
                runOnUiThread(() -> showServerPicker("Could not reach " + serverHost()));
            }
        }
    }
}
