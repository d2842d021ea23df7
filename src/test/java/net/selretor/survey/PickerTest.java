/*
 * Drives the server picker and the web client's TLS and load-error hooks in MainActivity. Each
 * test starts from open(), which fixes the server in prefs so that no background resolve can
 * replace the page, then asks for the picker through the SurveyWifi bridge. pick() clicks an entry
 * by index; the tests use 0 for automatic, 1 for scan, 2 for the hub and 3 for a typed address.
 * Results are read back from the loaded URL and from the saved prefs.
 */
package net.selretor.survey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.lang.reflect.Proxy;
import java.util.Date;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

public class PickerTest extends SurveyTest {

    /**
     * Returns null until a dialog has been shown, which the sub-resource error test relies on.
     */
    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the picker as the survey web client does; the call resolves at once. */
    private ActivityController<MainActivity> open() throws Exception {
        // Manual mode with a saved URL appears in the picker as "Mode: fixed", and no resolve runs
        // behind it.
        ActivityController<MainActivity> c = startFixed("https://127.0.0.8");
        assertTrue(call(c.get(), "chooseServer", "{}").getBoolean("success"));
        // The bridge answers success before the dialog appears, so the test polls the looper until
        // it is showing.
        waitFor(() -> latest() != null && latest().isShowing());
        return c;
    }

    private ActivityController<MainActivity> pick(int action) throws Exception {
        ActivityController<MainActivity> c = open();
        shadowOf(latest()).clickOnItem(action);
        return c;
    }

    @Test
    public void chooseServerShowsOnePickerWithTheCurrentSettingAndCancelClosesIt() throws Exception {
        ActivityController<MainActivity> c = open();
        AlertDialog picker = latest();
        assertEquals("Survey server", shadowOf(picker).getTitle());
        assertEquals("Now: https://127.0.0.8\nMode: fixed", shadowOf(picker).getMessage());
        // A second request while the picker is open must reuse that dialog, not stack another on
        // top of it.
        c.get().showServerPicker("again");
        assertSame(picker, latest());
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !picker.isShowing());
        // Once the first picker is cancelled, a request builds a fresh dialog.
        c.get().showServerPicker(null);
        assertTrue(latest() != picker && latest().isShowing());
    }

    @Test
    public void automaticForgetsTheResultAndResolvesAgain() throws Exception {
        // A fresh cached result would be reused, so the page can only change to the hub if
        // "automatic" clears it; with no DHCP address and no nodes, resolving falls back to
        // HUB_URL.
        resolved("https://127.0.0.5", System.currentTimeMillis());
        ActivityController<MainActivity> c = pick(0);
        assertEquals("auto", prefs().getString(MainActivity.KEY_MODE, null));
        waitFor(() -> MainActivity.HUB_URL.equals(loaded(c)));
    }

    @Test
    public void useTheHubPinsTheHub() throws Exception {
        ActivityController<MainActivity> c = pick(2);
        waitFor(() -> MainActivity.HUB_URL.equals(loaded(c)));
        assertEquals("manual", prefs().getString(MainActivity.KEY_MODE, null));
        assertEquals(MainActivity.HUB_URL, prefs().getString(MainActivity.KEY_SERVER, null));
    }

    @Test
    public void scanAndPickPinsTheNodePicked() throws Exception {
        onLoopback();
        node("127.0.0.2", "field", NodeScanner.SURVEY_HOST, true);
        ActivityController<MainActivity> c = pick(1);
        // The scan runs off the main thread, so the test waits for the result list, which replaces
        // the picker.
        waitFor(() -> "Nodes found".equals(String.valueOf(shadowOf(latest()).getTitle())));
        // A field-mode node is labelled "Local survey node at" its address, unlike the hub label
        // that NodeScannerTest checks.
        assertArrayEquals(new CharSequence[] {"Local survey node at 127.0.0.2"}, shadowOf(latest()).getItems());
        shadowOf(latest()).clickOnItem(0);
        waitFor(() -> "https://127.0.0.2".equals(loaded(c)));
        // Picking a scanned node also stores its address as the last local node, which an auto
        // start tries first.
        assertEquals("127.0.0.2", prefs().getString(MainActivity.KEY_LAST_LOCAL, null));
    }

    @Test
    public void scanWithNoNodeOpensThePickerAgainSayingSo() throws Exception {
        // Without onLoopback there is no DHCP address, so the sweep finds nothing and the picker
        // reopens with the notice placed above its usual text.
        pick(1);
        waitFor(() -> String.valueOf(shadowOf(latest()).getMessage())
                .startsWith("No survey node answered on this WiFi network.\n\nNow: https://127.0.0.8"));
    }

    @Test
    public void aTypedAddressIsPinnedAsHttpsHostAndAnEmptyOneChangesNothing() throws Exception {
        ActivityController<MainActivity> c = pick(3);
        // An empty address leaves the saved server at its previous value.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://127.0.0.8", prefs().getString(MainActivity.KEY_SERVER, null));

        c.get().showServerPicker(null);
        shadowOf(latest()).clickOnItem(3);
        ((EditText) shadowOf(latest()).getView()).setText("  http://127.0.0.9/any/path ");
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "https://127.0.0.9".equals(loaded(c)));
        assertEquals("https://127.0.0.9", prefs().getString(MainActivity.KEY_SERVER, null));
    }

    /** Whether the installed client proceeds past the TLS errors; it either proceeds or cancels. */
    private static boolean proceeds(WebView web, int error, String issuedTo, String url, int... alsoErrors) {
        // Robolectric's shadow handler records whether proceed or cancel was called.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        SslCertificate cert = new SslCertificate("CN=" + issuedTo, "CN=" + issuedTo, new Date(), new Date());
        SslError sslError = new SslError(error, cert, url);
        for (int also : alsoErrors) {
            sslError.addError(also);
        }
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, sslError);
        // Exactly one of the two must have been called, so the boolean result covers both
        // outcomes.
        assertTrue(shadowOf(handler).wasProceedCalled() != shadowOf(handler).wasCancelCalled());
        return shadowOf(handler).wasProceedCalled();
    }

    @Test
    public void tlsProceedsOnlyForAHostnameMismatchOnTheServerWithTheSurveyCertificate() {
        WebView web = startFixed("https://127.0.0.9").get().getBridge().getWebView();
        // Proceeds only when the sole error is an ID mismatch, the certificate names SURVEY_HOST
        // and the URL's host is the saved server; each later line breaks exactly one of these.
        assertTrue(proceeds(web, SslError.SSL_IDMISMATCH, NodeScanner.SURVEY_HOST, "https://127.0.0.9/app"));
        assertFalse(proceeds(web, SslError.SSL_IDMISMATCH, "other.example", "https://127.0.0.9/app"));
        assertFalse(proceeds(web, SslError.SSL_IDMISMATCH, NodeScanner.SURVEY_HOST, "https://127.0.0.10/app"));
        assertFalse(proceeds(web, SslError.SSL_UNTRUSTED, NodeScanner.SURVEY_HOST, "https://127.0.0.9/app"));
        // The extra expired or not-yet-valid error must cancel even when the mismatch alone would
        // pass.
        assertFalse(proceeds(web, SslError.SSL_IDMISMATCH, NodeScanner.SURVEY_HOST, "https://127.0.0.9/app",
                SslError.SSL_EXPIRED));
        assertFalse(proceeds(web, SslError.SSL_IDMISMATCH, NodeScanner.SURVEY_HOST, "https://127.0.0.9/app",
                SslError.SSL_NOTYETVALID));
    }

    /** A request for https://127.0.0.9/, of the main frame or not. */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse("https://127.0.0.9/"));
    }

    @Test
    public void aMainFrameLoadErrorOpensThePickerAndASubResourceErrorNothing() throws Exception {
        WebView web = startFixed("https://127.0.0.9").get().getBridge().getWebView();
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "refused"; }
        };
        // A failed sub-resource must not open the picker; idle() lets any posted work run before
        // the check.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(false), error);
        idle();
        assertNull(latest());
        shadowOf(web).getWebViewClient().onReceivedError(web, request(true), error);
        waitFor(() -> latest() != null);
        // The message names the host taken from the request URL, followed by the current setting.
        assertEquals("Could not reach 127.0.0.9\n\nNow: https://127.0.0.9\nMode: fixed", shadowOf(latest()).getMessage());
    }
}
