/*
 * Library-wide constants: display name, log prefix and version string.
 */
package com.elvefen.gmplayer;

public class Define {
    public static final String NAME = "GMPlayer";
    public static final String LOG_PREFIX = "GMPlayer-";
    public static final String VERSION = "3.0.9";
}
