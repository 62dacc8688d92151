package com.selmetor.notesounds;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
