/*
 * Holds three mutable static int fields, each set to a fixed literal.
 */
package com.miberen.mapapp;

public abstract class AppResourceIdsD {
    public static int resLowerA = 2131820544;
	public static int resLowerB = 2131820545;
	public static int resLowerC = 2131820550;
}
