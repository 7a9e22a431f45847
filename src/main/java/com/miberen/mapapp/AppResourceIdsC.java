/*
 * Groups ten letter-named mutable int fields holding fixed literals with two fields copied from
 * the generated R.plurals class at initialization.
 */
package com.miberen.mapapp;

public abstract class AppResourceIdsC {
    /**
     * These resLower names also appear in AppResourceIdsA and AppResourceIdsE as separate fields.
     * Statically importing more than one of these classes makes the simple names ambiguous.
     */
    public static int resLowerA = 2131755009;
	public static int resLowerB = 2131755010;
	public static int resLowerC = 2131755011;
	public static int resLowerD = 2131755012;
	public static int resLowerE = 2131755016;
	public static int resLowerF = 2131755017;
	public static int resLowerG = 2131755019;
	public static int resLowerH = 2131755021;
	public static int resLowerI = 2131755022;
	public static int resLowerJ = 2131755023;

    /** Descriptive names used by callers; each points at the generated plurals id. */
    public static int segmentsCount = R.plurals.segment_count;
    public static int tracksCount = R.plurals.track_count;
}
