package com.valritia.tbnn;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
