package com.telvaria;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
