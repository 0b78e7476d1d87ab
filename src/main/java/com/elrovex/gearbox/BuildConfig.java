package com.elrovex.gearbox;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
