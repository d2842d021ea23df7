/*
 * Checks which page MainActivity loads at start in fixed and auto mode. Fixed mode loads the saved
 * URL at once. Auto mode first shows the bundled http page, then resolves a server in the
 * background and recreates the activity on an https URL, so startAuto() waits for that. The
 * resolved URL and its time are static fields, which SurveyTest clears before each test.
 */
package net.selretor.survey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends SurveyTest {

    @Test
    public void fixedModeLoadsTheSavedUrlAndGetServerAnswersIt() throws Exception {
        ActivityController<MainActivity> c = startFixed("https://127.0.0.7");
        assertEquals("https://127.0.0.7", loaded(c));
        assertEquals("https://127.0.0.7", call(c.get(), "getServer", "{}").getJSONObject("data").getString("url"));
    }

    /** Starts in auto mode and waits for the resolve to recreate the activity. */
    private ActivityController<MainActivity> startAuto() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for any change of page is not enough, because the first load is the bundled
        // page.
        waitFor(() -> String.valueOf(loaded(c)).startsWith("https://"));   // the bundled page is http
        return c;
    }

    @Test
    public void autoStartFindsAFieldNodeOnTheSubnetAndRemembersIt() throws Exception {
        onLoopback();
        node("127.0.0.2", "field", NodeScanner.SURVEY_HOST, true);
        // With the DHCP address set, auto mode sweeps the subnet and takes the field node at .2.
        assertEquals("https://127.0.0.2", loaded(startAuto()));
        assertEquals("127.0.0.2", prefs().getString(MainActivity.KEY_LAST_LOCAL, null));
    }

    @Test
    public void autoStartTakesTheRememberedFieldNodeWithoutASweep() throws Exception {
        node("127.0.0.4", "field", NodeScanner.SURVEY_HOST, true);
        // No onLoopback here, so a sweep would find nothing; reaching .4 shows that the remembered
        // address was probed first.
        prefs().edit().putString(MainActivity.KEY_LAST_LOCAL, "127.0.0.4").commit();
        assertEquals("https://127.0.0.4", loaded(startAuto()));
    }

    @Test
    public void autoStartTakesNoHubModeNodeAndFallsBackToTheHub() throws Exception {
        onLoopback();
        // A node in hub mode on the subnet is not taken as a local node, so HUB_URL loads instead.
        node("127.0.0.3", "hub", NodeScanner.SURVEY_HOST, true);
        assertEquals(MainActivity.HUB_URL, loaded(startAuto()));
    }

    @Test
    public void aResultYoungerThanTwoMinutesIsReusedAndAnOlderOneResolvedAgain() throws Exception {
        resolved("https://127.0.0.5", System.currentTimeMillis() - 60_000L);
        // A cached result 60 s old is loaded straight away, without any wait, while one 180 s old
        // is resolved again, and with no DHCP address that resolve ends at the hub.
        assertEquals("https://127.0.0.5", loaded(Robolectric.buildActivity(MainActivity.class).setup()));
        resolved("https://127.0.0.5", System.currentTimeMillis() - 180_000L);
        assertEquals(MainActivity.HUB_URL, loaded(startAuto()));
    }
}
