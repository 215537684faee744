package com.ralvavan;

/**
 *
 * This class holds all the globals.
 *
 */
public class Constants {

    // Debug tag
    public static final String DEBUG_TAG = "DDD_Debug";

}
