/*
 * Stand-in for the analytics measurement client that app.analytics.MeasurementWrapper forwards to
 * (com.google.android.gms.internal.measurement). It sends nothing anywhere: events, user
 * properties, conditional user properties, consent, the current screen and the ids are kept in
 * memory for the instance's lifetime.
 */
package com.google.android.gms.internal.measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.analytics.MeasurementWrapper;

public class MeasurementClient {

    /** The most user properties one app may set. */
    private static final int MAX_USER_PROPERTIES = 25;

    private final String appIdentifier;
    private final String appInstanceId;
    private final String versionName;
    private final String sessionId;
    private final Bundle defaultEventParams = new Bundle();
    private final Bundle consent = new Bundle();
    /** Each event: origin, name, params (defaults merged with its own), timestamp. */
    private final List<Bundle> events = new ArrayList<>();
    /** Each conditional user property: its bundle plus origin and name. */
    private final List<Bundle> conditionalUserProperties = new ArrayList<>();
    private final Map<String, Object> userProperties = new HashMap<>();
    private final Map<String, String> userPropertyOrigins = new HashMap<>();
    private long lastEventId;
    private boolean dataCollectionEnabled = true;
    private String screenName;
    private String screenClass;
    private MeasurementWrapper wrapper;

    private MeasurementClient(String appIdentifier, String appInstanceId, String versionName, Bundle eventParams) {
        this.appIdentifier = appIdentifier;
        this.appInstanceId = appInstanceId;
        this.versionName = versionName;
        // A session is identified by its start time in seconds.
        this.sessionId = String.valueOf(System.currentTimeMillis() / 1000);
        if (eventParams != null) {
            defaultEventParams.putAll(eventParams);
        }
    }

    public static MeasurementClient create(Context context, String appIdentifier, String appInstanceId, String versionName, Bundle eventParams) {
        return new MeasurementClient(appIdentifier, appInstanceId, versionName, eventParams);
    }

    /** The wrapper of this instance; the same one on every call. */
    public synchronized MeasurementWrapper getWrapper() {
        if (wrapper == null) {
            wrapper = new MeasurementWrapper(this);
        }
        return wrapper;
    }

    /** Forgets the events, user properties and conditional user properties set under origin. */
    public synchronized void resetData(String origin) {
        removeByOrigin(events, origin);
        removeByOrigin(conditionalUserProperties, origin);
        Iterator<Map.Entry<String, String>> iterator = userPropertyOrigins.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (equalOrBothNull(origin, entry.getValue())) {
                userProperties.remove(entry.getKey());
                iterator.remove();
            }
        }
    }

    /** Records an event; nothing is recorded while data collection is off. */
    public synchronized void logEvent(String origin, String name, Bundle params) {
        if (!dataCollectionEnabled) {
            return;
        }
        Bundle eventParams = new Bundle(defaultEventParams);
        if (params != null) {
            eventParams.putAll(params);
        }
        Bundle event = new Bundle();
        event.putString("origin", origin);
        event.putString("name", name);
        event.putBundle("params", eventParams);
        event.putLong("timestamp", System.currentTimeMillis());
        events.add(event);
    }

    public synchronized void setCurrentScreen(String screenName) {
        this.screenName = screenName;
    }

    /** A new event id, one more than the last. */
    public synchronized long generateEventId() {
        return ++lastEventId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getGmpAppId() {
        return appIdentifier;
    }

    /** Copies of the conditional user properties of origin named name; null matches any. */
    public synchronized List<Bundle> getConditionalUserProperties(String origin, String name) {
        List<Bundle> result = new ArrayList<>();
        for (Bundle property : conditionalUserProperties) {
            if ((origin == null || origin.equals(property.getString("origin")))
                    && (name == null || name.equals(property.getString("name")))) {
                result.add(new Bundle(property));
            }
        }
        return result;
    }

    public synchronized String getCurrentScreenName() {
        return screenName;
    }

    public synchronized String getCurrentScreenClass() {
        return screenClass;
    }

    public String getAppInstanceId() {
        return appInstanceId;
    }

    public int getMaxUserProperties(String packageName) {
        return MAX_USER_PROPERTIES;
    }

    /**
     * The user properties set under origin (null: any origin) named name (null: any name).
     * Internal ones, whose names start with '_', only when includeInternal is true.
     */
    public synchronized Map<String, Object> getUserProperties(String origin, String name, boolean includeInternal) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : userProperties.entrySet()) {
            String key = entry.getKey();
            if ((origin == null || origin.equals(userPropertyOrigins.get(key)))
                    && (name == null || name.equals(key))
                    && (includeInternal || !key.startsWith("_"))) {
                result.put(key, entry.getValue());
            }
        }
        return result;
    }

    /** Sets (or replaces) the conditional user property name of origin. */
    public synchronized void setConditionalUserProperty(String origin, String name, Bundle values) {
        Iterator<Bundle> iterator = conditionalUserProperties.iterator();
        while (iterator.hasNext()) {
            Bundle property = iterator.next();
            if (equalOrBothNull(origin, property.getString("origin"))
                    && equalOrBothNull(name, property.getString("name"))) {
                iterator.remove();
            }
        }
        Bundle property = values == null ? new Bundle() : new Bundle(values);
        property.putString("origin", origin);
        property.putString("name", name);
        conditionalUserProperties.add(property);
    }

    /**
     * Adds params to the default event parameters. With returnParams true a copy of the
     * resulting defaults is returned, otherwise null.
     */
    public synchronized Bundle updateDefaultEventParameters(Bundle params, boolean returnParams) {
        if (params != null) {
            defaultEventParams.putAll(params);
        }
        return returnParams ? new Bundle(defaultEventParams) : null;
    }

    /**
     * Sets a user property; a null value removes it. Nothing is set while data collection is off.
     * The last argument is accepted as the wrapper passes it; it changes nothing here.
     */
    public synchronized void setUserProperty(String origin, String name, Object value, boolean flag) {
        if (!dataCollectionEnabled) {
            return;
        }
        if (value == null) {
            userProperties.remove(name);
            userPropertyOrigins.remove(name);
        } else {
            userProperties.put(name, value);
            userPropertyOrigins.put(name, origin);
        }
    }

    public synchronized void setDataCollectionEnabled(boolean enabled) {
        dataCollectionEnabled = enabled;
    }

    /** Adds the given consent settings to the stored ones. */
    public synchronized void setConsent(Bundle consentSettings) {
        if (consentSettings != null) {
            consent.putAll(consentSettings);
        }
    }

    /**
     * Forgets all events, user properties, conditional user properties and the current screen.
     * The bundle is accepted as the wrapper passes it; it changes nothing here.
     */
    public synchronized void resetAnalyticsData(Bundle params) {
        events.clear();
        conditionalUserProperties.clear();
        userProperties.clear();
        userPropertyOrigins.clear();
        screenName = null;
        screenClass = null;
    }

    /** Sets the current screen; without a class name the activity's simple class name is used. */
    public synchronized void setScreenEvent(Activity activity, String screenName, String className) {
        this.screenName = screenName;
        this.screenClass = className != null ? className : activity.getClass().getSimpleName();
    }

    private static void removeByOrigin(List<Bundle> bundles, String origin) {
        Iterator<Bundle> iterator = bundles.iterator();
        while (iterator.hasNext()) {
            if (equalOrBothNull(origin, iterator.next().getString("origin"))) {
                iterator.remove();
            }
        }
    }

    private static boolean equalOrBothNull(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
