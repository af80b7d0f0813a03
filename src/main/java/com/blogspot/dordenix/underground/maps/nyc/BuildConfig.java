package com.blogspot.dordenix.underground.maps.nyc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
