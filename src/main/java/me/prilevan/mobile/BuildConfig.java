package me.prilevan.mobile;

public final class BuildConfig {
}
