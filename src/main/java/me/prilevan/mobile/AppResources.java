/*
 * Groups empty nested classes named after resource kinds. None of them declares a member here, so
 * they only act as namespaces.
 */
package me.prilevan.mobile;

public final class AppResources {

    public static final class color {
    }

    public static final class drawable {
    }

    public static final class layout {
    }

    public static final class mipmap {
    }

    public static final class plurals {
    }

    public static final class string {
    }

    public static final class style {
    }
}
