/*
 * Holds one mutable static int field, resourceIdW, set to a fixed literal.
 */
package com.miberen.mapapp;

public abstract class AppResourceIdsB {
    public static int resourceIdW = 2131689472;
}
