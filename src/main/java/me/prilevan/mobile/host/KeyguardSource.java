package me.prilevan.mobile.host;

public interface KeyguardSource {
    boolean locked();
}
