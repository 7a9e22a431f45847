/*
 * Keeps dimension resource identifiers as reassignable static int literals, plus two final aliases
 * to boolean resources.
 */
package com.miberen.mapapp;

public abstract class DimenIds {
    /**
     * None of the literal fields is final, so they are not compile-time constants: they can't be
     * switch case labels, and any code can overwrite them.
     */
    public static int dimenInset = 2131034114;
    public static int dimenGutter = 2131034115;
    public static int dimenCardRadius = 2131034116;
    public static int dimenIconSize = 2131034123;
    public static int dimenToolbarHeight = 2131034124;
    public static int dimenListItemHeight = 2131034125;
    public static int dimenDialogWidth = 2131034126;
    public static int dimenFabSize = 2131034127;
    public static int dimenSeekBarHeight = 2131034129;
    public static int dimenMarkerSize = 2131034131;
    public static int dimenLabelWidth = 2131034133;
    public static int dimenLegendWidth = 2131034135;
    public static int dimenStrokeWidth = 2131034136;
    public static int dimenCornerRadius = 2131034137;
    public static int dimenShadow = 2131034138;

    /** Flags by the names the screens use. */
    public static final int rating_enabled = R.bool.rating_enabled;
    public static final int is_large_screen = R.bool.is_large_screen;
}
