package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.t2_2;

import java.util.List;
import java.util.Map;

/**
 * Thin wrapper that forwards every call to one t2_2 instance held for the wrapper's lifetime; it
 * adds no checks, so null and empty arguments reach t2_2 unchanged.
 */
public class MeasurementWrapper
{
    private final t2_2 measurement;

    /**
     * The returned wrapper comes from the t2_2 instance's q(), not from this class's constructor.
     */
    public static MeasurementWrapper create(Context context, String appIdentifier, String appInstanceId, String versionName, Bundle eventParams)
    {
        t2_2 measurement = t2_2.t(context, appIdentifier, appInstanceId, versionName, eventParams);
        return measurement.q();
    }

    public MeasurementWrapper(t2_2 measurement)
    {
        this.measurement = measurement;
    }

    public void resetData(String origin)
    {
        measurement.F(origin);
    }

    public void logEvent(String origin, String destination, Bundle instanceLogic)
    {
        measurement.G(origin, destination, instanceLogic);
    }

    public void setCurrentScreen(String screenName)
    {
        measurement.H(screenName);
    }

    public long generateEventId()
    {
        return measurement.o();
    }

    public String getSessionId()
    {
        return measurement.v();
    }

    public String getGmpAppId()
    {
        return measurement.w();
    }

    public List<Bundle> getConditionalUserProperties(String origin, String eventName)
    {
        return measurement.A(origin, eventName);
    }

    public String getCurrentScreenName()
    {
        return measurement.x();
    }

    public String getCurrentScreenClass()
    {
        return measurement.y();
    }

    public String getAppInstanceId()
    {
        return measurement.z();
    }

    public int getMaxUserProperties(String packageName)
    {
        return measurement.n(packageName);
    }

    public Map<String, Object> getUserProperties(String origin, String userId, boolean includeInternal)
    {
        return measurement.B(origin, userId, includeInternal);
    }

    public void setConditionalUserProperty(String origin, String destination, Bundle instanceLogic)
    {
        measurement.I(origin, destination, instanceLogic);
    }

    public void setDefaultEventParameters(Bundle bundle)
    {
        // Same call as getDefaultEventParameters with the flag false; the returned Bundle is
        // dropped here.
        measurement.p(bundle, false);
    }

    public Bundle getDefaultEventParameters(Bundle bundle)
    {
        // Only the true flag differs from setDefaultEventParameters.
        return measurement.p(bundle, true);
    }

    public void setUserProperty(String origin, String name, Object value)
    {
        // The trailing true is always passed; callers cannot change it.
        measurement.f(origin, name, value, true);
    }

    public final void setDataCollectionEnabled(boolean enabled)
    {
        measurement.e(enabled);
    }

    public void setConsent(Bundle instanceLogic)
    {
        measurement.b(instanceLogic);
    }

    public void resetAnalyticsData(Bundle instanceLogic)
    {
        measurement.c(instanceLogic);
    }

    public void setScreenEvent(Activity activity, String screenName, String className)
    {
        measurement.d(activity, screenName, className);
    }
}
