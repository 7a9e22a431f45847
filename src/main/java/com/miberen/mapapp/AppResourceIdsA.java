/*
 * Holds named int fields as statics of an abstract class, read as AppResourceIdsA.name. There are
 * two kinds of entry: letter-named groups assigned fixed numeric literals, and descriptively named
 * fields that copy values from the generated R.layout class when this class is initialized. None
 * of the fields is final, so any code can reassign one and later reads see the new value. Because
 * they are not compile-time constants, they cannot serve as case labels in a switch.
 */
package com.miberen.mapapp;

/**
 * Abstract with no abstract members, so it cannot be constructed with new, but a subclass still
 * could be.
 */
public abstract class AppResourceIdsA {
    /**
     * Upper-case groups run from A to Z. A through U each have four members: the bare letter plus
     * suffixes 0, 1 and 2. The fields are neither final nor volatile, so a write made on one
     * thread is not guaranteed to be seen on another without synchronization.
     */
    public static int resUpperA = 2131492936;
    public static int resUpperA0 = 2131493062;
    public static int resUpperA1 = 2131493149;
    public static int resUpperA2 = 2131493310;

    public static int resUpperB = 2131492938;
    public static int resUpperB0 = 2131493064;
    public static int resUpperB1 = 2131493151;
    public static int resUpperB2 = 2131493330;

    public static int resUpperC = 2131492939;
    public static int resUpperC0 = 2131493066;
    public static int resUpperC1 = 2131493153;
    public static int resUpperC2 = 2131493332;

    public static int resUpperD = 2131492940;
    public static int resUpperD0 = 2131493067;
    public static int resUpperD1 = 2131493154;
    public static int resUpperD2 = 2131493335;

    public static int resUpperE = 2131492941;
    public static int resUpperE0 = 2131493068;
    public static int resUpperE1 = 2131493155;
    public static int resUpperE2 = 2131493339;

    public static int resUpperF = 2131492942;
    public static int resUpperF0 = 2131493072;
    public static int resUpperF1 = 2131493158;
    public static int resUpperF2 = 2131493342;

    public static int resUpperG = 2131492943;
    public static int resUpperG0 = 2131493074;
    public static int resUpperG1 = 2131493163;
    public static int resUpperG2 = 2131493343;

    public static int resUpperH = 2131492945;
    public static int resUpperH0 = 2131493075;
    public static int resUpperH1 = 2131493164;
    public static int resUpperH2 = 2131493345;

    public static int resUpperI = 2131492951;
    public static int resUpperI0 = 2131493076;
    public static int resUpperI1 = 2131493165;
    public static int resUpperI2 = 2131493352;

    public static int resUpperJ = 2131492957;
    public static int resUpperJ0 = 2131493077;
    public static int resUpperJ1 = 2131493168;
    public static int resUpperJ2 = 2131493353;

    public static int resUpperK = 2131492961;
    public static int resUpperK0 = 2131493078;
    public static int resUpperK1 = 2131493169;
    public static int resUpperK2 = 2131493354;

    public static int resUpperL = 2131492962;
    public static int resUpperL0 = 2131493079;
    public static int resUpperL1 = 2131493171;
    public static int resUpperL2 = 2131493355;

    public static int resUpperM = 2131492966;
    public static int resUpperM0 = 2131493080;
    public static int resUpperM1 = 2131493173;
    public static int resUpperM2 = 2131493358;

    public static int resUpperN = 2131492967;
    public static int resUpperN0 = 2131493084;
    public static int resUpperN1 = 2131493174;
    public static int resUpperN2 = 2131493361;

    public static int resUpperO = 2131492969;
    public static int resUpperO0 = 2131493085;
    public static int resUpperO1 = 2131493175;
    public static int resUpperO2 = 2131493365;

    public static int resUpperP = 2131492973;
    public static int resUpperP0 = 2131493086;
    public static int resUpperP1 = 2131493176;
    public static int resUpperP2 = 2131493366;

    public static int resUpperQ = 2131492977;
    public static int resUpperQ0 = 2131493087;
    public static int resUpperQ1 = 2131493177;
    public static int resUpperQ2 = 2131493367;

    public static int resUpperR = 2131492982;
    public static int resUpperR0 = 2131493088;
    public static int resUpperR1 = 2131493179;
    public static int resUpperR2 = 2131493368;

    public static int resUpperS = 2131492983;
    public static int resUpperS0 = 2131493091;
    public static int resUpperS1 = 2131493180;
    public static int resUpperS2 = 2131493373;

    public static int resUpperT = 2131492985;
    public static int resUpperT0 = 2131493094;
    public static int resUpperT1 = 2131493182;
    public static int resUpperT2 = 2131493374;

    public static int resUpperU = 2131492986;
    public static int resUpperU0 = 2131493095;
    public static int resUpperU1 = 2131493183;
    public static int resUpperU2 = 2131493375;

    /**
     * From V to Z each group stops at suffix 1, so code following the A–U pattern that names
     * resUpperV2 through resUpperZ2 would not compile.
     */
    public static int resUpperV = 2131492987;
    public static int resUpperV0 = 2131493096;
    public static int resUpperV1 = 2131493185;

    public static int resUpperW = 2131492998;
    public static int resUpperW0 = 2131493097;
    public static int resUpperW1 = 2131493186;

    public static int resUpperX = 2131493016;
    public static int resUpperX0 = 2131493099;
    public static int resUpperX1 = 2131493191;

    public static int resUpperY = 2131493018;
    public static int resUpperY0 = 2131493100;
    public static int resUpperY1 = 2131493192;

    public static int resUpperZ = 2131493019;
    public static int resUpperZ0 = 2131493102;
    public static int resUpperZ1 = 2131493193;

    /**
     * Lower-case groups reuse the same naming, but every letter from a to z, including v to z, has
     * all four members up to suffix 2.
     */
    public static int resLowerA = 2131492892;
    public static int resLowerA0 = 2131493021;
    public static int resLowerA1 = 2131493104;
    public static int resLowerA2 = 2131493196;

    public static int resLowerB = 2131492900;
    public static int resLowerB0 = 2131493022;
    public static int resLowerB1 = 2131493106;
    public static int resLowerB2 = 2131493197;

    public static int resLowerC = 2131492901;
    public static int resLowerC0 = 2131493024;
    public static int resLowerC1 = 2131493107;
    public static int resLowerC2 = 2131493198;

    public static int resLowerD = 2131492903;
    public static int resLowerD0 = 2131493025;
    public static int resLowerD1 = 2131493108;
    public static int resLowerD2 = 2131493199;

    public static int resLowerE = 2131492905;
    public static int resLowerE0 = 2131493027;
    public static int resLowerE1 = 2131493109;
    public static int resLowerE2 = 2131493200;

    public static int resLowerF = 2131492907;
    public static int resLowerF0 = 2131493028;
    public static int resLowerF1 = 2131493110;
    public static int resLowerF2 = 2131493201;

    public static int resLowerG = 2131492909;
    public static int resLowerG0 = 2131493029;
    public static int resLowerG1 = 2131493111;
    public static int resLowerG2 = 2131493203;

    public static int resLowerH = 2131492912;
    public static int resLowerH0 = 2131493030;
    public static int resLowerH1 = 2131493112;
    public static int resLowerH2 = 2131493204;

    public static int resLowerI = 2131492913;
    public static int resLowerI0 = 2131493031;
    public static int resLowerI1 = 2131493115;
    public static int resLowerI2 = 2131493205;

    public static int resLowerJ = 2131492914;
    public static int resLowerJ0 = 2131493034;
    public static int resLowerJ1 = 2131493120;
    public static int resLowerJ2 = 2131493206;

    public static int resLowerK = 2131492915;
    public static int resLowerK0 = 2131493035;
    public static int resLowerK1 = 2131493122;
    public static int resLowerK2 = 2131493207;

    public static int resLowerL = 2131492916;
    public static int resLowerL0 = 2131493036;
    public static int resLowerL1 = 2131493123;
    public static int resLowerL2 = 2131493208;

    public static int resLowerM = 2131492917;
    public static int resLowerM0 = 2131493037;
    public static int resLowerM1 = 2131493124;
    public static int resLowerM2 = 2131493209;

    public static int resLowerN = 2131492918;
    public static int resLowerN0 = 2131493041;
    public static int resLowerN1 = 2131493127;
    public static int resLowerN2 = 2131493215;

    public static int resLowerO = 2131492919;
    public static int resLowerO0 = 2131493042;
    public static int resLowerO1 = 2131493128;
    public static int resLowerO2 = 2131493216;

    public static int resLowerP = 2131492920;
    public static int resLowerP0 = 2131493043;
    public static int resLowerP1 = 2131493129;
    public static int resLowerP2 = 2131493219;

    public static int resLowerQ = 2131492921;
    public static int resLowerQ0 = 2131493044;
    public static int resLowerQ1 = 2131493130;
    public static int resLowerQ2 = 2131493221;

    public static int resLowerR = 2131492923;
    public static int resLowerR0 = 2131493045;
    public static int resLowerR1 = 2131493132;
    public static int resLowerR2 = 2131493224;

    public static int resLowerS = 2131492924;
    public static int resLowerS0 = 2131493048;
    public static int resLowerS1 = 2131493133;
    public static int resLowerS2 = 2131493225;

    public static int resLowerT = 2131492928;
    public static int resLowerT0 = 2131493055;
    public static int resLowerT1 = 2131493137;
    public static int resLowerT2 = 2131493228;

    public static int resLowerU = 2131492930;
    public static int resLowerU0 = 2131493056;
    public static int resLowerU1 = 2131493139;
    public static int resLowerU2 = 2131493229;

    public static int resLowerV = 2131492931;
    public static int resLowerV0 = 2131493057;
    public static int resLowerV1 = 2131493142;
    public static int resLowerV2 = 2131493231;

    public static int resLowerW = 2131492932;
    public static int resLowerW0 = 2131493058;
    public static int resLowerW1 = 2131493144;
    public static int resLowerW2 = 2131493232;

    public static int resLowerX = 2131492933;
    public static int resLowerX0 = 2131493059;
    public static int resLowerX1 = 2131493146;
    public static int resLowerX2 = 2131493292;

    public static int resLowerY = 2131492934;
    public static int resLowerY0 = 2131493060;
    public static int resLowerY1 = 2131493147;
    public static int resLowerY2 = 2131493299;

    public static int resLowerZ = 2131492935;
    public static int resLowerZ0 = 2131493061;
    public static int resLowerZ1 = 2131493148;
    public static int resLowerZ2 = 2131493307;

    /** Layouts by the names the code uses. */
    public static int activityAbout = R.layout.activity_about;
    /**
     * Each of these fields copies its R.layout value once, during class initialization.
     * Reassigning one here changes only this copy and leaves R.layout untouched.
     */
    public static int activityLocationProviderDiagnostics = R.layout.activity_location_provider_diagnostics;
    public static int cacheMapSpecifyZoomLayout = R.layout.cache_map_specify_zoom;
    public static int navigationDrawerLayout = R.layout.navigation_drawer;
    public static int drawerEntryLayout = R.layout.drawer_entry;
    public static int drawerSeparatorLayout = R.layout.drawer_separator;
    /**
     * frag_route_details and fragmentRouteDetail read two different R.layout entries despite their
     * similar names, so they must not be swapped.
     */
    public static int frag_route_details = R.layout.frag_route_details;
    public static int fragmentRouteDetail = R.layout.fragment_route_detail;
    /**
     * Some names match their R.layout entry exactly, as here, while others are renamed. A layout
     * rename therefore has to be searched for under both spellings.
     */
    public static int fragment_search_result = R.layout.fragment_search_result;
    public static int listItemRouteInstruction = R.layout.list_item_route_instruction;
    public static int list_item_p2p_points = R.layout.list_item_p2p_points;
    public static int numberEditView = R.layout.number_edit_view;
    public static int p2pptl_list_layout = R.layout.p2pptl_list_layout;
    public static int trackDetailsSheet = R.layout.track_details_sheet;
    public static int waypointListItem = R.layout.waypoint_list_item;
}
