package com.zennevex.utils;

/**
 * Values shared across screens.
 */
public class Constans {
    // Push token of this phone, sent with RegPushInfo after login; empty until push registration sets it.
    public static String XG_TOKEN = "";
}
