package com.lorririx.magiceye;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
