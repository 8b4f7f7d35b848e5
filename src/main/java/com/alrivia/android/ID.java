/*
 * Distinct integer codes for the Message.what field, passed between the UI-thread handler and the
 * decode thread; switches match them by value, so each must stay unique.
 */
package com.alrivia.android;

/**
 * Message identifiers shared by the activities and threads of the scanner.
 */
public final class ID {
    public static final int scan          = 123001;
    public static final int scan_fail     = 123002;
    public static final int scan_success  = 123003;
    public static final int cancel        = 123004;
    public static final int auto_focus    = 123005;
    public static final int restart_preview = 123006;
    public static final int return_scan_result = 123007;
}
