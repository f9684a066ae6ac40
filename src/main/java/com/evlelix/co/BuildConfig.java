package com.evlelix.co;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
