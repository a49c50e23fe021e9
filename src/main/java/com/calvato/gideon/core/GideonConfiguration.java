package com.calvato.gideon.core;

/**
 * Program-wide switches. The class is also the Preferences node that holds the transfer mode.
 */
public class GideonConfiguration {

    /** Follow Me starts off; the Special menu toggles it. */
    public static boolean FOLLOWMEENABLED = false;

    /** Browser windows restore and save their size and location. */
    public static boolean REMEMBERWINDOSIZES = true;
}
