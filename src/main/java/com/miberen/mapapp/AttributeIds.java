/*
 * Keeps resource identifiers in static int fields: attribute ids as reassignable literals, and
 * final aliases to generated array resources.
 */
package com.miberen.mapapp;

public abstract class AttributeIds {

    /**
     * The fields without final are not compile-time constants, so they can't be switch case
     * labels, and any code may overwrite them at run time.
     */
    public static int attrTitle = 2130903045;
    public static int attrSubtitle = 2130903046;
    public static int attrMargin = 2130903047;
    public static int attrColor = 2130903048;
    public static int attrPadding = 2130903049;
    public static int attrRadius = 2130903050;
    public static int attrStrokeWidth = 2130903051;
    public static int attrAlpha = 2130903055;
    public static int attrDrawable = 2130903068;

    public static int attrLayout = 2130903109;
    public static int attrStyle = 2130903113;

    /** Colour palettes of the route style settings. */
    public static final int cropColor = R.array.route_color_palette;
    /**
     * Despite its name, this holds an array resource id: the second route colour palette.
     */
    public static final int cropWidth = R.array.route_nav_color_palette;
    /** Routing profiles the route screen leaves out. */
    public static final int routingProfilesHidden = R.array.routing_profiles_hidden;

}
