/*
 * Compile-time flags for debug, error and info logging; all three are true.
 */
package org.telvaria.androidclient.util;

/**
 * Logging constants.
 */
public class LogConstants {
    
    public static final boolean LOG_DEBUG = true;
    public static final boolean LOG_ERROR = true;
    public static final boolean LOG_INFO = true;
    
}
