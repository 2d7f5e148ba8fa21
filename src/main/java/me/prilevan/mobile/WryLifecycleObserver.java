/*
 * Provides one shared observer whose d callback calls the two Rust first-activity hooks, always in
 * the order shown.
 */
package me.prilevan.mobile;

import androidx.lifecycle.u_2;

public final class WryLifecycleObserver implements androidx.lifecycle.f_2 {
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    @Override
    public final void d(u_2 owner) {
        Rust.onFirstActivityCreate();
        Rust.onFirstActivityCreateWry();
    }
}
