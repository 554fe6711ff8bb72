package com.galnovex.uam;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
