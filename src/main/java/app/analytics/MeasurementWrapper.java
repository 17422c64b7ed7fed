/*
 * Gives app code one object for analytics work: logging events, tracking screens, reading and
 * setting user properties, consent, default event parameters and resetting collected data. create
 * builds a MeasurementClient from the context, app identifiers and a parameter Bundle, then hands
 * back the wrapper that client supplies. Each later call goes straight to that client and returns
 * its result as is, so behaviour and threading are whatever MeasurementClient gives.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.MeasurementClient;

import java.util.List;
import java.util.Map;

/**
 * Thin wrapper that forwards every call to one MeasurementClient instance held for the wrapper's
 * lifetime; it adds no checks, so null and empty arguments reach MeasurementClient unchanged.
 */
public class MeasurementWrapper
{
    /**
     * Assigned once in the constructor and final after that, so one wrapper always talks to the
     * same client.
     */
    private final MeasurementClient measurement;

    /**
     * The returned wrapper comes from the MeasurementClient instance's getWrapper(), not from this
     * class's constructor.
     */
    public static MeasurementWrapper create(Context context, String appIdentifier, String appInstanceId, String versionName, Bundle eventParams)
    {
        MeasurementClient measurement = MeasurementClient.create(context, appIdentifier, appInstanceId, versionName, eventParams);
        return measurement.getWrapper();
    }

    /**
     * Stores the client exactly as passed; a null client is only noticed at the first forwarded
     * call.
     */
    public MeasurementWrapper(MeasurementClient measurement)
    {
        this.measurement = measurement;
    }

    public void resetData(String origin)
    {
        measurement.resetData(origin);
    }

    public void logEvent(String origin, String destination, Bundle instanceLogic)
    {
        measurement.logEvent(origin, destination, instanceLogic);
    }

    public void setCurrentScreen(String screenName)
    {
        measurement.setCurrentScreen(screenName);
    }

    public long generateEventId()
    {
        return measurement.generateEventId();
    }

    public String getSessionId()
    {
        return measurement.getSessionId();
    }

    public String getGmpAppId()
    {
        return measurement.getGmpAppId();
    }

    public List<Bundle> getConditionalUserProperties(String origin, String eventName)
    {
        return measurement.getConditionalUserProperties(origin, eventName);
    }

    public String getCurrentScreenName()
    {
        return measurement.getCurrentScreenName();
    }

    public String getCurrentScreenClass()
    {
        return measurement.getCurrentScreenClass();
    }

    public String getAppInstanceId()
    {
        return measurement.getAppInstanceId();
    }

    public int getMaxUserProperties(String packageName)
    {
        return measurement.getMaxUserProperties(packageName);
    }

    public Map<String, Object> getUserProperties(String origin, String userId, boolean includeInternal)
    {
        return measurement.getUserProperties(origin, userId, includeInternal);
    }

    public void setConditionalUserProperty(String origin, String destination, Bundle instanceLogic)
    {
        measurement.setConditionalUserProperty(origin, destination, instanceLogic);
    }

    /**
     * Uses the same client method as getDefaultEventParameters, with false as the flag, and drops
     * whatever it returns.
     */
    public void setDefaultEventParameters(Bundle bundle)
    {
        measurement.updateDefaultEventParameters(bundle, false);
    }

    /**
     * Same call as setDefaultEventParameters but with the flag set to true, and the Bundle the
     * client returns is passed back to the caller.
     */
    public Bundle getDefaultEventParameters(Bundle bundle)
    {
        return measurement.updateDefaultEventParameters(bundle, true);
    }

    /**
     * The fourth argument is fixed at true, so callers of this wrapper cannot pass any other value
     * for it.
     */
    public void setUserProperty(String origin, String name, Object value)
    {
        measurement.setUserProperty(origin, name, value, true);
    }

    /**
     * final, so a subclass cannot replace how the data collection switch is forwarded.
     */
    public final void setDataCollectionEnabled(boolean enabled)
    {
        measurement.setDataCollectionEnabled(enabled);
    }

    public void setConsent(Bundle instanceLogic)
    {
        measurement.setConsent(instanceLogic);
    }

    public void resetAnalyticsData(Bundle instanceLogic)
    {
        measurement.resetAnalyticsData(instanceLogic);
    }

    public void setScreenEvent(Activity activity, String screenName, String className)
    {
        measurement.setScreenEvent(activity, screenName, className);
    }
}
