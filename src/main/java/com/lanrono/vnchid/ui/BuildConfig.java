package com.lanrono.vnchid.ui;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
