/*
 * Drives one MeasurementWrapper, created on a Robolectric activity, through its public calls and
 * checks what each returns. It covers ids, event ids, default parameters, user and conditional
 * properties, screen tracking and both resets.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MeasurementWrapperTest {

    private static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    @Test
    public void publicCallsReachTheMeasurementClient() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The last argument is the starting default-parameter bundle, holding store=play.
        MeasurementWrapper wrapper = MeasurementWrapper.create(activity, "1:app", "instance-1", "1.0",
                bundle("store", "play"));

        assertEquals("1:app", wrapper.getGmpAppId());
        assertEquals("instance-1", wrapper.getAppInstanceId());
        // The left call runs first, so the test expects consecutive event ids to rise by exactly
        // one.
        assertEquals(wrapper.generateEventId() + 1, wrapper.generateEventId());

        wrapper.setDefaultEventParameters(bundle("level", "2"));
        // Defaults set later are expected to merge with those given at creation, not replace them.
        Bundle defaults = wrapper.getDefaultEventParameters(null);
        assertEquals("play", defaults.getString("store"));
        assertEquals("2", defaults.getString("level"));

        wrapper.setUserProperty("app", "tier", "gold");
        wrapper.setDataCollectionEnabled(false);
        wrapper.setUserProperty("app", "tier", "silver");  // not kept while collection is off
        // Only the value set while collection was on is kept, so "gold" survives and "silver" does
        // not.
        assertEquals(Map.of("tier", "gold"), wrapper.getUserProperties("app", null, false));
        wrapper.setConditionalUserProperty("app", "trial", bundle("value", "x"));
        assertEquals("x", wrapper.getConditionalUserProperties("app", "trial").get(0).getString("value"));

        wrapper.setScreenEvent(activity, "Home", null);
        assertEquals("Home", wrapper.getCurrentScreenName());
        // The screen class is expected to be the activity's simple class name.
        assertEquals("Activity", wrapper.getCurrentScreenClass());
        wrapper.setCurrentScreen("Menu");
        assertEquals("Menu", wrapper.getCurrentScreenName());

        wrapper.resetData("app");
        // After resetData, queries with null filters are expected to return nothing for both kinds
        // of property.
        assertTrue(wrapper.getUserProperties(null, null, true).isEmpty());
        assertTrue(wrapper.getConditionalUserProperties(null, null).isEmpty());
        wrapper.resetAnalyticsData(null);
        // resetAnalyticsData is also expected to clear the current screen name.
        assertNull(wrapper.getCurrentScreenName());
    }
}
