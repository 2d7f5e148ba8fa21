/*
 * Declares an empty class with no members in this package.
 */
package me.prilevan.mobile;

public final class WryActivityKt {
}
