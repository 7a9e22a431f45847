/*
 * Holds integer ids for dimension resources as public static fields, with no methods and no
 * checks, so callers read the fields directly. One group of letter-named fields holds literal
 * numbers written into the source and is not final. The other group takes each value from the
 * generated R.dimen class under a name the screens and overlays use, and is final. Nothing here
 * links one field to another, so each value can be changed on its own.
 */
package com.miberen.mapapp;

/**
 * All the dimen references.
 */
public abstract class MapAppDimenIds {
    /**
     * The upper-case run only rises from A to Z, from 2131165412 up to 2131166113, with uneven
     * gaps; for instance E at 2131165416 jumps to F at 2131166046. These fields are public and not
     * final, so any code can overwrite one at run time and later reads see the new number. A write
     * on one thread is not guaranteed to be seen by another thread without synchronisation.
     */
    public static int dimenA = 2131165412;
    public static int dimenB = 2131165413;
    public static int dimenC = 2131165414;
    public static int dimenD = 2131165415;
    public static int dimenE = 2131165416;
    public static int dimenF = 2131166046;
    public static int dimenG = 2131166047;
    public static int dimenH = 2131166048;
    public static int dimenI = 2131166065;
    public static int dimenJ = 2131166066;
    public static int dimenK = 2131166067;
    public static int dimenL = 2131166068;
    public static int dimenM = 2131166080;
    public static int dimenN = 2131166081;
    public static int dimenO = 2131166082;
    public static int dimenP = 2131166083;
    public static int dimenQ = 2131166084;
    public static int dimenR = 2131166089;
    public static int dimenS = 2131166094;
    public static int dimenT = 2131166098;
    public static int dimenU = 2131166107;
    public static int dimenV = 2131166108;
    public static int dimenW = 2131166109;
    public static int dimenX = 2131166111;
    public static int dimenY = 2131166112;
    public static int dimenZ = 2131166113;

    /**
     * Plain lower-case names rise from 2131165331 for A to 2131165411 for Z, which is one below
     * dimenA. The names ending in 0 exist only for A to D and take 2131166114 to 2131166117,
     * starting one above dimenZ. So the two lower-case series sit on either side of the upper-case
     * run rather than next to each other.
     */
    public static int dimenLowerA = 2131165331;
    public static int dimenLowerA0 = 2131166114;
    public static int dimenLowerB = 2131165332;
    public static int dimenLowerB0 = 2131166115;
    public static int dimenLowerC = 2131165333;
    public static int dimenLowerC0 = 2131166116;
    public static int dimenLowerD = 2131165334;
    public static int dimenLowerD0 = 2131166117;
    public static int dimenLowerE = 2131165335;
    public static int dimenLowerF = 2131165337;
    public static int dimenLowerG = 2131165339;
    public static int dimenLowerH = 2131165340;
    public static int dimenLowerI = 2131165342;
    public static int dimenLowerJ = 2131165343;
    public static int dimenLowerK = 2131165345;
    public static int dimenLowerL = 2131165346;
    public static int dimenLowerM = 2131165347;
    public static int dimenLowerN = 2131165348;
    public static int dimenLowerO = 2131165349;
    public static int dimenLowerP = 2131165350;
    public static int dimenLowerQ = 2131165351;
    public static int dimenLowerR = 2131165352;
    public static int dimenLowerS = 2131165353;
    public static int dimenLowerT = 2131165356;
    public static int dimenLowerU = 2131165357;
    public static int dimenLowerV = 2131165358;
    public static int dimenLowerW = 2131165359;
    public static int dimenLowerX = 2131165360;
    public static int dimenLowerY = 2131165391;
    public static int dimenLowerZ = 2131165411;

    /** Dimensions by the names the screens and overlays use. */
    public static final int bannerMinHeight = R.dimen.bannerMinHeight;
    /**
     * Each value here is an Android resource id taken from R.dimen, and being final it cannot be
     * reassigned. Turning it into an actual size means a Resources lookup such as getDimension or
     * getDimensionPixelSize. R.dimen fields are generated from resource names, so renaming a
     * resource means renaming the matching reference here.
     */
    public static final int bboxHandleSize = R.dimen.bboxHandleSize;
    public static final int datafieldMargin = R.dimen.datafieldMargin;
    /**
     * defaultPeekHeight and peek_height_default are separate constants, each read from its own
     * R.dimen entry, so editing the resource behind one leaves the other unchanged. The same holds
     * for peekHeightPadding and peek_height_padding, and for peekPadding and peek_padding.
     */
    public static final int defaultPeekHeight = R.dimen.defaultPeekHeight;
    public static final int gridLabelEdgeMargin = R.dimen.gridLabelEdgeMargin;
    public static final int gridLabelMaxWidth = R.dimen.gridLabelMaxWidth;
    public static final int gridLabelMinX = R.dimen.gridLabelMinX;
    public static final int gridLabelMinY = R.dimen.gridLabelMinY;
    public static final int gridLineWidthNormal = R.dimen.gridLineWidthNormal;
    public static final int gridLineWidthWide = R.dimen.gridLineWidthWide;
    public static final int gridMarkerRadiusMedium = R.dimen.gridMarkerRadiusMedium;
    public static final int gridMarkerRadiusSmall = R.dimen.gridMarkerRadiusSmall;
    public static final int gridMarkerRadiusTiny = R.dimen.gridMarkerRadiusTiny;
    public static final int gridMinSpacing = R.dimen.gridMinSpacing;
    public static final int labelInset = R.dimen.labelInset;
    public static final int liveTrackLineWidth = R.dimen.liveTrackLineWidth;
    /**
     * The live-track width comes as a base, Max and Min entry, as do the location overlay, route,
     * route navigation and track widths below. Each is a separate resource, and nothing in this
     * class keeps Min at or below Max or the base between them.
     */
    public static final int liveTrackLineWidthMax = R.dimen.liveTrackLineWidthMax;
    public static final int liveTrackLineWidthMin = R.dimen.liveTrackLineWidthMin;
    public static final int locOverlayLineWidth = R.dimen.locOverlayLineWidth;
    public static final int locOverlayLineWidthMax = R.dimen.locOverlayLineWidthMax;
    public static final int locOverlayLineWidthMin = R.dimen.locOverlayLineWidthMin;
    public static final int mapViewMargin = R.dimen.mapViewMargin;
    public static final int markerSize = R.dimen.markerSize;
    public static final int peekHeightPadding = R.dimen.peekHeightPadding;
    public static final int peekMargin = R.dimen.peekMargin;
    public static final int peekPadding = R.dimen.peekPadding;
    public static final int peek_height = R.dimen.peek_height;
    public static final int peek_height_default = R.dimen.peek_height_default;
    public static final int peek_height_padding = R.dimen.peek_height_padding;
    public static final int peek_padding = R.dimen.peek_padding;
    public static final int rangeMinRadius = R.dimen.rangeMinRadius;
    public static final int rangeRadius = R.dimen.rangeRadius;
    public static final int rangeStrokeWidth = R.dimen.rangeStrokeWidth;
    public static final int routeLineWidth = R.dimen.routeLineWidth;
    public static final int routeLineWidthMax = R.dimen.routeLineWidthMax;
    public static final int routeLineWidthMin = R.dimen.routeLineWidthMin;
    public static final int routeNavLineWidth = R.dimen.routeNavLineWidth;
    public static final int routeNavLineWidthMax = R.dimen.routeNavLineWidthMax;
    public static final int routeNavLineWidthMin = R.dimen.routeNavLineWidthMin;
    public static final int snapPaddingNarrow = R.dimen.snapPaddingNarrow;
    public static final int snapPaddingWide = R.dimen.snapPaddingWide;
    public static final int spot_padding = R.dimen.spot_padding;
    public static final int spot_size = R.dimen.spot_size;
    public static final int spot_top_offset = R.dimen.spot_top_offset;
    public static final int strokeWidth = R.dimen.strokeWidth;
    public static final int textSizeSmall = R.dimen.textSizeSmall;
    public static final int trackLineWidth = R.dimen.trackLineWidth;
    public static final int trackLineWidthMax = R.dimen.trackLineWidthMax;
    public static final int trackLineWidthMin = R.dimen.trackLineWidthMin;
    public static final int zoomButtonsHeight = R.dimen.zoomButtonsHeight;
}
