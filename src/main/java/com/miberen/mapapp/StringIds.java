/*
 * Collects string and colour resource identifiers in static int fields: literal ids under generic
 * names, and aliases to generated R.string and R.color ids under the names callers use.
 */
package com.miberen.mapapp;

public abstract class StringIds {
    /**
     * None of these fields is final. Each can be overwritten at run time, and none can serve as a
     * switch case label.
     */
    public static int stringAccent = 2131100592;
    /**
     * This takes its value from R.color, not R.string, although it sits among the string ids.
     */
    public static int drawer_scrim = R.color.drawer_scrim;
    public static int stringHint = 2131100593;
    public static int stringWarning = 2131100595;
    public static int stringError = 2131100596;
    public static int stringSuccess = 2131100597;
    public static int stringTitle = 2131099682;
    public static int stringSubtitle = 2131099683;
    public static int stringLabel = 2131099684;
    public static int stringUnit = 2131099689;
    public static int stringPrefix = 2131099690;
    public static int stringSuffix = 2131099691;
    public static int stringNoData = 2131099747;
    public static int stringLoading = 2131099748;
    public static int stringRetry = 2131099749;
    public static int stringCancel = 2131099792;
    public static int stringOk = 2131099813;
    public static int stringYes = 2131099814;
    public static int stringNo = 2131099815;
    public static int stringClose = 2131099816;
    public static int stringSave = 2131099817;
    public static int stringDelete = 2131099818;
    public static int stringEdit = 2131099819;
    public static int stringShare = 2131099820;
    public static int stringHelp = 2131099847;
    public static int stringSearch = 2131100545;
    public static int stringSettings = 2131100547;
    public static int stringExport = 2131100550;
    public static int stringImport = 2131100554;
    public static int stringAbout = 2131100586;
    public static int stringVersion = 2131100589;
    public static int stringHome = 2131100590;

    /** Descriptive names used by callers; each points at the generated string id. */
    public static int app_recommend_subject = R.string.app_recommend_subject;
    public static int app_recommend_txt = R.string.app_recommend_txt;
    public static int customGroupTitle = R.string.customGroupTitle;
    public static int discard = R.string.discard;
    /**
     * The field name differs from the resource name, distance; search for both when tracing uses.
     */
    public static int distanceLabel = R.string.distance;
    public static int downloadFinished = R.string.downloadFinished;
    public static int downloadIncomplete = R.string.downloadIncomplete;
    public static int durationLabel = R.string.durationLabel;
    public static int edit_route = R.string.edit_route;
    public static int firstUnitGroupTitle = R.string.firstUnitGroupTitle;
    /**
     * The resource is named lyr, while callers read this field as layers.
     */
    public static int layers = R.string.lyr;
    public static int noDownloadTask = R.string.noDownloadTask;
    public static int open_map = R.string.open_map;
    /**
     * The button text resolves to R.string.ok.
     */
    public static int positiveButtonText = R.string.ok;
    public static int restart = R.string.restart;
    /**
     * save_route resolves to the routeDialogTitle resource, not to one named save_route.
     */
    public static int save_route = R.string.routeDialogTitle;
    public static int secondUnitGroupTitle = R.string.secondUnitGroupTitle;
    public static int stop = R.string.stop;
    public static int thirdUnitGroupTitle = R.string.thirdUnitGroupTitle;
    public static int unsupported_action = R.string.unsupported_action;
}
