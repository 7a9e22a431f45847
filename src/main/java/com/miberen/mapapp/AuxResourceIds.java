package com.miberen.mapapp;

/**
 * Holds further resource ids, each named after its hexadecimal value.
 */
public abstract class AuxResourceIds {
	/**
	 * The same rule applies with "res_": 0x7f0a0000 (2131361792) plus 0x30 (48) gives 2131361840.
	 */
	public static int res_7f0a0030 = 2131361840;
	public static int res_7f0a004a = 2131361866;

	/** Integers by the names the code uses. */
	public static final int NUMBER_MAP_SERVER = R.integer.NUMBER_MAP_SERVER;
	public static final int maxParallelRouteRequests = R.integer.maxParallelRouteRequests;
}
