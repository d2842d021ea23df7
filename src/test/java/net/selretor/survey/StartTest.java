package net.selretor.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void fixedModeLoadsTheSavedUrlAndGetServerAnswersIt() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("survey", Context.MODE_PRIVATE).edit()
                .putString("mode", "manual").putString("server_url", "https://127.0.0.7").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.getBridge().getWebView();
        assertEquals("https://127.0.0.7", shadowOf(web).getLastLoadedUrl());

        MessageHandler bridge = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"SurveyWifi\",\"methodName\":\"getServer\",\"options\":{}}");
        for (int i = 0; i < 500 && !String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("fromNative"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js.startsWith("window.Capacitor.fromNative("));
        JSONObject answer = new JSONObject(js.substring(28, js.length() - 1));
        assertEquals("https://127.0.0.7", answer.getJSONObject("data").getString("url"));
    }
}
