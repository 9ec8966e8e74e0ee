/*
 * Decides whether a URL feature is on by reading the app's restrictions afresh on every call,
 * through the attached activity while it is still alive and through the construction context
 * otherwise.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Which URL features are on: each is, unless the app's restrictions (its managed configuration)
 * set its name to false.
 */
public class FeaturePolicy {

    private final Context context;
    /**
     * Weak so an attached activity can be collected; get() then yields null and isEnabled falls
     * back to the context.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);

    public FeaturePolicy(Context context) {
        this.context = context;
    }

    public void attachActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public boolean isEnabled(UrlFeature feature) {
        Context current = activity.get() != null ? activity.get() : context;
        RestrictionsManager manager = (RestrictionsManager) current.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle restrictions = manager != null ? manager.getApplicationRestrictions() : null;
        return restrictions == null || restrictions.getBoolean(feature.name(), true);
    }
}
