/*
 * Holds integer ids for drawable resources as public static fields, with no methods, in the same
 * two forms as the dimension ids. Letter-named fields carry literal numbers written into the
 * source and are not final, so they can be reassigned at run time. Named fields copy their ids
 * from the generated R.drawable class and are final. Callers read the fields directly, and nothing
 * here checks that a literal and a named id agree.
 */
package com.miberen.mapapp;

/**
 * Drawable resource ids.
 */
public abstract class MapAppDrawableIds {
    /**
     * The upper-case run only rises, from 2131231110 for A to 2131231180 for Z, with small uneven
     * gaps. Being public and not final, each field can be overwritten by any code, and a write on
     * one thread is not guaranteed to be visible on another without synchronisation.
     */
    public static int drawableA = 2131231110;
    public static int drawableB = 2131231111;
    public static int drawableC = 2131231125;
    public static int drawableD = 2131231127;
    public static int drawableE = 2131231140;
    public static int drawableF = 2131231141;
    public static int drawableG = 2131231142;
    public static int drawableH = 2131231143;
    public static int drawableI = 2131231144;
    public static int drawableJ = 2131231145;
    public static int drawableK = 2131231146;
    public static int drawableL = 2131231148;
    public static int drawableM = 2131231149;
    public static int drawableN = 2131231150;
    public static int drawableO = 2131231157;
    public static int drawableP = 2131231162;
    public static int drawableQ = 2131231164;
    public static int drawableR = 2131231166;
    public static int drawableS = 2131231167;
    public static int drawableT = 2131231170;
    public static int drawableU = 2131231171;
    public static int drawableV = 2131231174;
    public static int drawableW = 2131231175;
    public static int drawableX = 2131231176;
    public static int drawableY = 2131231178;
    public static int drawableZ = 2131231180;

    /**
     * Plain lower-case names rise from 2131230979 for A to 2131231109 for Z, one below drawableA.
     * The names ending in 0 start at 2131231181, one above drawableZ, and reach 2131231319. Only
     * X, Y and Z have no 0 partner.
     */
    public static int drawableLowerA = 2131230979;
    public static int drawableLowerA0 = 2131231181;
    public static int drawableLowerB = 2131230986;
    public static int drawableLowerB0 = 2131231182;
    public static int drawableLowerC = 2131231013;
    public static int drawableLowerC0 = 2131231183;
    public static int drawableLowerD = 2131231017;
    public static int drawableLowerD0 = 2131231184;
    public static int drawableLowerE = 2131231023;
    public static int drawableLowerE0 = 2131231185;
    public static int drawableLowerF = 2131231027;
    public static int drawableLowerF0 = 2131231189;
    public static int drawableLowerG = 2131231034;
    public static int drawableLowerG0 = 2131231190;
    public static int drawableLowerH = 2131231035;
    public static int drawableLowerH0 = 2131231191;
    public static int drawableLowerI = 2131231044;
    public static int drawableLowerI0 = 2131231193;
    public static int drawableLowerJ = 2131231045;
    public static int drawableLowerJ0 = 2131231196;
    public static int drawableLowerK = 2131231051;
    public static int drawableLowerK0 = 2131231199;
    public static int drawableLowerL = 2131231056;
    public static int drawableLowerL0 = 2131231200;
    public static int drawableLowerM = 2131231061;
    public static int drawableLowerM0 = 2131231201;
    public static int drawableLowerN = 2131231063;
    public static int drawableLowerN0 = 2131231202;
    public static int drawableLowerO = 2131231064;
    public static int drawableLowerO0 = 2131231203;
    public static int drawableLowerP = 2131231071;
    public static int drawableLowerP0 = 2131231204;
    public static int drawableLowerQ = 2131231077;
    public static int drawableLowerQ0 = 2131231205;
    public static int drawableLowerR = 2131231078;
    public static int drawableLowerR0 = 2131231206;
    public static int drawableLowerS = 2131231079;
    public static int drawableLowerS0 = 2131231207;
    public static int drawableLowerT = 2131231080;
    public static int drawableLowerT0 = 2131231208;
    public static int drawableLowerU = 2131231082;
    public static int drawableLowerU0 = 2131231210;
    public static int drawableLowerV = 2131231083;
    /**
     * V0 and W0 break the close spacing of the other 0 names: U0 is 2131231210, V0 is 2131231289
     * and W0 is 2131231319.
     */
    public static int drawableLowerV0 = 2131231289;
    public static int drawableLowerW = 2131231084;
    public static int drawableLowerW0 = 2131231319;
    public static int drawableLowerX = 2131231086;
    public static int drawableLowerY = 2131231107;
    public static int drawableLowerZ = 2131231109;

    /** Drawables by the names the screens use. */
    public static final int colorDefault = R.drawable.colorDefault;
    /**
     * Each value here is an Android resource id taken from R.drawable and is final. Turning an id
     * into a Drawable needs a lookup through Resources or a Context.
     */
    public static final int colorPrimary = R.drawable.colorPrimary;
    public static final int colorSecondary = R.drawable.colorSecondary;
    public static final int completeStartupIcon = R.drawable.completeStartupIcon;
    public static final int descriptionAlternative = R.drawable.descriptionAlternative;
    public static final int descriptionDefault = R.drawable.descriptionDefault;
    public static final int descriptionPrimary = R.drawable.descriptionPrimary;
    public static final int descriptionSecondary = R.drawable.descriptionSecondary;
    public static final int descriptionTertiary = R.drawable.descriptionTertiary;
    public static final int helpIcon = R.drawable.helpIcon;
    /**
     * The icons from icDisabled to icStop use camel case, while ic_add to ic_undo use underscores.
     * R.drawable fields are generated from resource file names, so each name here must match its
     * resource exactly, and renaming a file means renaming the matching reference.
     */
    public static final int icDisabled = R.drawable.icDisabled;
    public static final int icMenuInitial = R.drawable.icMenuInitial;
    public static final int icPause = R.drawable.icPause;
    public static final int icRestart = R.drawable.icRestart;
    public static final int icResume = R.drawable.icResume;
    public static final int icStop = R.drawable.icStop;
    public static final int ic_add = R.drawable.ic_add;
    public static final int ic_redo = R.drawable.ic_redo;
    public static final int ic_save = R.drawable.ic_save;
    public static final int ic_sort = R.drawable.ic_sort;
    public static final int ic_undo = R.drawable.ic_undo;
    public static final int iconCurrent = R.drawable.iconCurrent;
    public static final int iconDefault = R.drawable.iconDefault;
    public static final int iconPrimary = R.drawable.iconPrimary;
    public static final int iconSecondary = R.drawable.iconSecondary;
    public static final int labelDefault = R.drawable.labelDefault;
    public static final int labelPrimary = R.drawable.labelPrimary;
    public static final int labelSecondary = R.drawable.labelSecondary;
    public static final int layerToggleIcon = R.drawable.layerToggleIcon;
    public static final int licenseIcon = R.drawable.licenseIcon;
    public static final int manageLayersIcon = R.drawable.manageLayersIcon;
    public static final int notImplementedIcon = R.drawable.notImplementedIcon;
    public static final int optionsIcon = R.drawable.optionsIcon;
    public static final int subtitleDefault = R.drawable.subtitleDefault;
    public static final int subtitlePrimary = R.drawable.subtitlePrimary;
    public static final int subtitleSecondary = R.drawable.subtitleSecondary;
    public static final int sysCheckOk = R.drawable.sysCheckOk;
    public static final int sysCheckWarning = R.drawable.sysCheckWarning;
    public static final int titleDefault = R.drawable.titleDefault;
    public static final int titlePrimary = R.drawable.titlePrimary;
    public static final int titleSecondary = R.drawable.titleSecondary;
    public static final int trackListIcon = R.drawable.trackListIcon;
    public static final int tripMasterIcon = R.drawable.tripMasterIcon;
    public static final int tutorialIcon = R.drawable.tutorialIcon;
    /**
     * A new named drawable needs both its resource and a line in this list before other code can
     * refer to it through this class.
     */
    public static final int waypointListIcon = R.drawable.waypointListIcon;
}
