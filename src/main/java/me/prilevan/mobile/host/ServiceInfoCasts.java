/*
 * Provides static helpers that cast an Object to NsdManager.ServiceInfoCallback.
 */
package me.prilevan.mobile.host;

import android.net.nsd.NsdManager;

public abstract class ServiceInfoCasts {
    public static NsdManager.ServiceInfoCallback asServiceInfoCallback(Object o) {
        return (NsdManager.ServiceInfoCallback) o;
    }

    public static void discardCallback(Object o) {
        // A non-null object of any other type throws ClassCastException here.
        NsdManager.ServiceInfoCallback callback = (NsdManager.ServiceInfoCallback) o;
    }
}
