/*
 * Holds letter-named int fields assigned fixed numeric literals, followed by descriptively named
 * fields that copy values from the generated R.string class when this class is initialized. No
 * field is final, so each can be reassigned at run time and is not a compile-time constant.
 * Several descriptive names share one R.string entry, and others read an entry whose name differs
 * from the field's.
 */
package com.miberen.mapapp;

/**
 * Abstract with no abstract members, so it only blocks direct construction with new; all access is
 * through the static fields.
 */
public abstract class AppResourceIdsE {
    /**
     * Upper-case groups A through M each have eight members: the bare letter plus suffixes 0 to 6.
     */
    public static int resUpperA = 2131886181;
    public static int resUpperA0 = 2131886338;
    public static int resUpperA1 = 2131886423;
    public static int resUpperA2 = 2131886583;
    public static int resUpperA3 = 2131886926;
    public static int resUpperA4 = 2131887147;
    public static int resUpperA5 = 2131887279;
    public static int resUpperA6 = 2131887423;

    public static int resUpperB = 2131886183;
    public static int resUpperB0 = 2131886339;
    public static int resUpperB1 = 2131886431;
    public static int resUpperB2 = 2131886585;
    public static int resUpperB3 = 2131886930;
    public static int resUpperB4 = 2131887150;
    public static int resUpperB5 = 2131887281;
    public static int resUpperB6 = 2131887427;

    public static int resUpperC = 2131886184;
    public static int resUpperC0 = 2131886344;
    public static int resUpperC1 = 2131886432;
    public static int resUpperC2 = 2131886586;
    public static int resUpperC3 = 2131886932;
    public static int resUpperC4 = 2131887151;
    public static int resUpperC5 = 2131887284;
    public static int resUpperC6 = 2131887429;

    public static int resUpperD = 2131886185;
    public static int resUpperD0 = 2131886345;
    public static int resUpperD1 = 2131886436;
    public static int resUpperD2 = 2131886589;
    public static int resUpperD3 = 2131886933;
    public static int resUpperD4 = 2131887154;
    public static int resUpperD5 = 2131887285;
    public static int resUpperD6 = 2131887432;

    public static int resUpperE = 2131886190;
    public static int resUpperE0 = 2131886346;
    public static int resUpperE1 = 2131886444;
    public static int resUpperE2 = 2131886592;
    public static int resUpperE3 = 2131886949;
    public static int resUpperE4 = 2131887155;
    public static int resUpperE5 = 2131887286;
    public static int resUpperE6 = 2131887433;

    public static int resUpperF = 2131886191;
    public static int resUpperF0 = 2131886347;
    public static int resUpperF1 = 2131886447;
    public static int resUpperF2 = 2131886636;
    public static int resUpperF3 = 2131886955;
    public static int resUpperF4 = 2131887156;
    public static int resUpperF5 = 2131887287;
    public static int resUpperF6 = 2131887434;

    public static int resUpperG = 2131886192;
    public static int resUpperG0 = 2131886348;
    public static int resUpperG1 = 2131886448;
    public static int resUpperG2 = 2131886637;
    public static int resUpperG3 = 2131886956;
    public static int resUpperG4 = 2131887157;
    public static int resUpperG5 = 2131887288;
    public static int resUpperG6 = 2131887437;

    public static int resUpperH = 2131886193;
    public static int resUpperH0 = 2131886350;
    public static int resUpperH1 = 2131886450;
    public static int resUpperH2 = 2131886638;
    public static int resUpperH3 = 2131886957;
    public static int resUpperH4 = 2131887159;
    public static int resUpperH5 = 2131887289;
    public static int resUpperH6 = 2131887438;

    public static int resUpperI = 2131886195;
    public static int resUpperI0 = 2131886354;
    public static int resUpperI1 = 2131886452;
    public static int resUpperI2 = 2131886639;
    public static int resUpperI3 = 2131886958;
    public static int resUpperI4 = 2131887160;
    public static int resUpperI5 = 2131887291;
    public static int resUpperI6 = 2131887439;

    public static int resUpperJ = 2131886200;
    public static int resUpperJ0 = 2131886356;
    public static int resUpperJ1 = 2131886460;
    public static int resUpperJ2 = 2131886652;
    public static int resUpperJ3 = 2131886962;
    public static int resUpperJ4 = 2131887166;
    public static int resUpperJ5 = 2131887293;
    public static int resUpperJ6 = 2131887440;

    public static int resUpperK = 2131886201;
    public static int resUpperK0 = 2131886357;
    public static int resUpperK1 = 2131886464;
    public static int resUpperK2 = 2131886653;
    public static int resUpperK3 = 2131886964;
    public static int resUpperK4 = 2131887167;
    public static int resUpperK5 = 2131887294;
    public static int resUpperK6 = 2131887446;

    public static int resUpperL = 2131886203;
    public static int resUpperL0 = 2131886358;
    public static int resUpperL1 = 2131886465;
    public static int resUpperL2 = 2131886727;
    public static int resUpperL3 = 2131886966;
    public static int resUpperL4 = 2131887168;
    public static int resUpperL5 = 2131887298;
    public static int resUpperL6 = 2131887449;

    public static int resUpperM = 2131886205;
    public static int resUpperM0 = 2131886359;
    public static int resUpperM1 = 2131886466;
    public static int resUpperM2 = 2131886728;
    public static int resUpperM3 = 2131886969;
    public static int resUpperM4 = 2131887169;
    public static int resUpperM5 = 2131887301;
    public static int resUpperM6 = 2131887457;

    /**
     * From N to Z each upper-case group stops at suffix 5, so there is no resUpperN6 through
     * resUpperZ6.
     */
    public static int resUpperN = 2131886206;
    public static int resUpperN0 = 2131886360;
    public static int resUpperN1 = 2131886469;
    public static int resUpperN2 = 2131886729;
    public static int resUpperN3 = 2131886984;
    public static int resUpperN4 = 2131887170;
    public static int resUpperN5 = 2131887306;

    public static int resUpperO = 2131886208;
    public static int resUpperO0 = 2131886364;
    public static int resUpperO1 = 2131886470;
    public static int resUpperO2 = 2131886733;
    public static int resUpperO3 = 2131886987;
    public static int resUpperO4 = 2131887172;
    public static int resUpperO5 = 2131887313;

    public static int resUpperP = 2131886210;
    public static int resUpperP0 = 2131886366;
    public static int resUpperP1 = 2131886474;
    public static int resUpperP2 = 2131886734;
    public static int resUpperP3 = 2131886988;
    public static int resUpperP4 = 2131887173;
    public static int resUpperP5 = 2131887315;

    public static int resUpperQ = 2131886211;
    public static int resUpperQ0 = 2131886369;
    public static int resUpperQ1 = 2131886475;
    public static int resUpperQ2 = 2131886736;
    public static int resUpperQ3 = 2131886989;
    public static int resUpperQ4 = 2131887174;
    public static int resUpperQ5 = 2131887321;

    public static int resUpperR = 2131886212;
    public static int resUpperR0 = 2131886370;
    public static int resUpperR1 = 2131886496;
    public static int resUpperR2 = 2131886737;
    public static int resUpperR3 = 2131886992;
    public static int resUpperR4 = 2131887182;
    public static int resUpperR5 = 2131887323;

    public static int resUpperS = 2131886213;
    public static int resUpperS0 = 2131886371;
    public static int resUpperS1 = 2131886506;
    public static int resUpperS2 = 2131886740;
    public static int resUpperS3 = 2131887001;
    public static int resUpperS4 = 2131887183;
    public static int resUpperS5 = 2131887324;

    public static int resUpperT = 2131886214;
    public static int resUpperT0 = 2131886374;
    public static int resUpperT1 = 2131886510;
    public static int resUpperT2 = 2131886741;
    public static int resUpperT3 = 2131887002;
    public static int resUpperT4 = 2131887184;
    public static int resUpperT5 = 2131887328;

    public static int resUpperU = 2131886215;
    public static int resUpperU0 = 2131886375;
    public static int resUpperU1 = 2131886512;
    public static int resUpperU2 = 2131886742;
    public static int resUpperU3 = 2131887003;
    public static int resUpperU4 = 2131887187;
    public static int resUpperU5 = 2131887329;

    public static int resUpperV = 2131886229;
    public static int resUpperV0 = 2131886376;
    public static int resUpperV1 = 2131886521;
    public static int resUpperV2 = 2131886767;
    public static int resUpperV3 = 2131887004;
    public static int resUpperV4 = 2131887188;
    public static int resUpperV5 = 2131887330;

    public static int resUpperW = 2131886230;
    public static int resUpperW0 = 2131886377;
    public static int resUpperW1 = 2131886522;
    public static int resUpperW2 = 2131886768;
    public static int resUpperW3 = 2131887005;
    public static int resUpperW4 = 2131887192;
    public static int resUpperW5 = 2131887333;

    public static int resUpperX = 2131886232;
    public static int resUpperX0 = 2131886378;
    public static int resUpperX1 = 2131886526;
    public static int resUpperX2 = 2131886769;
    public static int resUpperX3 = 2131887006;
    public static int resUpperX4 = 2131887193;
    public static int resUpperX5 = 2131887334;

    public static int resUpperY = 2131886233;
    public static int resUpperY0 = 2131886382;
    public static int resUpperY1 = 2131886527;
    public static int resUpperY2 = 2131886773;
    public static int resUpperY3 = 2131887007;
    public static int resUpperY4 = 2131887195;
    public static int resUpperY5 = 2131887335;

    public static int resUpperZ = 2131886234;
    public static int resUpperZ0 = 2131886383;
    public static int resUpperZ1 = 2131886528;
    public static int resUpperZ2 = 2131886774;
    public static int resUpperZ3 = 2131887017;
    public static int resUpperZ4 = 2131887197;
    public static int resUpperZ5 = 2131887338;

    /**
     * Lower-case groups a through z each have all eight members, up to suffix 6, with no letter
     * cut short.
     */
    public static int resLowerA = 2131886081;
    public static int resLowerA0 = 2131886239;
    public static int resLowerA1 = 2131886384;
    public static int resLowerA2 = 2131886530;
    public static int resLowerA3 = 2131886784;
    public static int resLowerA4 = 2131887022;
    public static int resLowerA5 = 2131887206;
    public static int resLowerA6 = 2131887339;

    public static int resLowerB = 2131886083;
    public static int resLowerB0 = 2131886241;
    public static int resLowerB1 = 2131886385;
    public static int resLowerB2 = 2131886531;
    public static int resLowerB3 = 2131886785;
    public static int resLowerB4 = 2131887023;
    public static int resLowerB5 = 2131887208;
    public static int resLowerB6 = 2131887345;

    public static int resLowerC = 2131886084;
    public static int resLowerC0 = 2131886242;
    public static int resLowerC1 = 2131886386;
    public static int resLowerC2 = 2131886533;
    public static int resLowerC3 = 2131886850;
    public static int resLowerC4 = 2131887025;
    public static int resLowerC5 = 2131887213;
    public static int resLowerC6 = 2131887346;

    public static int resLowerD = 2131886085;
    public static int resLowerD0 = 2131886244;
    public static int resLowerD1 = 2131886387;
    public static int resLowerD2 = 2131886539;
    public static int resLowerD3 = 2131886855;
    public static int resLowerD4 = 2131887026;
    public static int resLowerD5 = 2131887215;
    public static int resLowerD6 = 2131887347;

    public static int resLowerE = 2131886086;
    public static int resLowerE0 = 2131886258;
    public static int resLowerE1 = 2131886388;
    public static int resLowerE2 = 2131886540;
    public static int resLowerE3 = 2131886857;
    public static int resLowerE4 = 2131887027;
    public static int resLowerE5 = 2131887217;
    public static int resLowerE6 = 2131887349;

    public static int resLowerF = 2131886087;
    public static int resLowerF0 = 2131886260;
    public static int resLowerF1 = 2131886392;
    public static int resLowerF2 = 2131886543;
    public static int resLowerF3 = 2131886888;
    public static int resLowerF4 = 2131887030;
    public static int resLowerF5 = 2131887223;
    public static int resLowerF6 = 2131887350;

    public static int resLowerG = 2131886088;
    public static int resLowerG0 = 2131886267;
    public static int resLowerG1 = 2131886393;
    public static int resLowerG2 = 2131886545;
    public static int resLowerG3 = 2131886895;
    public static int resLowerG4 = 2131887031;
    public static int resLowerG5 = 2131887224;
    public static int resLowerG6 = 2131887351;

    public static int resLowerH = 2131886121;
    public static int resLowerH0 = 2131886268;
    public static int resLowerH1 = 2131886394;
    public static int resLowerH2 = 2131886546;
    public static int resLowerH3 = 2131886896;
    public static int resLowerH4 = 2131887032;
    public static int resLowerH5 = 2131887226;
    public static int resLowerH6 = 2131887353;

    public static int resLowerI = 2131886123;
    public static int resLowerI0 = 2131886269;
    public static int resLowerI1 = 2131886395;
    public static int resLowerI2 = 2131886547;
    public static int resLowerI3 = 2131886897;
    public static int resLowerI4 = 2131887035;
    public static int resLowerI5 = 2131887227;
    public static int resLowerI6 = 2131887354;

    public static int resLowerJ = 2131886126;
    public static int resLowerJ0 = 2131886271;
    public static int resLowerJ1 = 2131886398;
    public static int resLowerJ2 = 2131886549;
    public static int resLowerJ3 = 2131886898;
    public static int resLowerJ4 = 2131887036;
    public static int resLowerJ5 = 2131887228;
    public static int resLowerJ6 = 2131887355;

    public static int resLowerK = 2131886129;
    public static int resLowerK0 = 2131886272;
    public static int resLowerK1 = 2131886399;
    public static int resLowerK2 = 2131886556;
    public static int resLowerK3 = 2131886903;
    public static int resLowerK4 = 2131887040;
    public static int resLowerK5 = 2131887229;
    public static int resLowerK6 = 2131887356;

    public static int resLowerL = 2131886131;
    public static int resLowerL0 = 2131886275;
    public static int resLowerL1 = 2131886400;
    public static int resLowerL2 = 2131886559;
    public static int resLowerL3 = 2131886904;
    public static int resLowerL4 = 2131887042;
    public static int resLowerL5 = 2131887231;
    public static int resLowerL6 = 2131887358;

    public static int resLowerM = 2131886132;
    public static int resLowerM0 = 2131886298;
    public static int resLowerM1 = 2131886401;
    public static int resLowerM2 = 2131886568;
    public static int resLowerM3 = 2131886905;
    public static int resLowerM4 = 2131887043;
    public static int resLowerM5 = 2131887236;
    public static int resLowerM6 = 2131887359;

    public static int resLowerN = 2131886133;
    public static int resLowerN0 = 2131886300;
    public static int resLowerN1 = 2131886402;
    public static int resLowerN2 = 2131886569;
    public static int resLowerN3 = 2131886906;
    public static int resLowerN4 = 2131887049;
    public static int resLowerN5 = 2131887237;
    public static int resLowerN6 = 2131887361;

    public static int resLowerO = 2131886134;
    public static int resLowerO0 = 2131886301;
    public static int resLowerO1 = 2131886405;
    public static int resLowerO2 = 2131886570;
    public static int resLowerO3 = 2131886907;
    public static int resLowerO4 = 2131887059;
    public static int resLowerO5 = 2131887238;
    public static int resLowerO6 = 2131887362;

    public static int resLowerP = 2131886135;
    public static int resLowerP0 = 2131886302;
    public static int resLowerP1 = 2131886410;
    public static int resLowerP2 = 2131886571;
    public static int resLowerP3 = 2131886908;
    public static int resLowerP4 = 2131887063;
    public static int resLowerP5 = 2131887240;
    public static int resLowerP6 = 2131887365;

    public static int resLowerQ = 2131886136;
    public static int resLowerQ0 = 2131886308;
    public static int resLowerQ1 = 2131886411;
    public static int resLowerQ2 = 2131886572;
    public static int resLowerQ3 = 2131886910;
    public static int resLowerQ4 = 2131887078;
    public static int resLowerQ5 = 2131887242;
    public static int resLowerQ6 = 2131887367;

    public static int resLowerR = 2131886137;
    public static int resLowerR0 = 2131886309;
    public static int resLowerR1 = 2131886413;
    public static int resLowerR2 = 2131886573;
    public static int resLowerR3 = 2131886913;
    public static int resLowerR4 = 2131887084;
    public static int resLowerR5 = 2131887243;
    public static int resLowerR6 = 2131887371;

    public static int resLowerS = 2131886138;
    public static int resLowerS0 = 2131886310;
    public static int resLowerS1 = 2131886414;
    public static int resLowerS2 = 2131886574;
    public static int resLowerS3 = 2131886914;
    public static int resLowerS4 = 2131887098;
    public static int resLowerS5 = 2131887244;
    public static int resLowerS6 = 2131887372;

    public static int resLowerT = 2131886139;
    public static int resLowerT0 = 2131886311;
    public static int resLowerT1 = 2131886415;
    public static int resLowerT2 = 2131886575;
    public static int resLowerT3 = 2131886917;
    public static int resLowerT4 = 2131887099;
    public static int resLowerT5 = 2131887245;
    public static int resLowerT6 = 2131887376;

    public static int resLowerU = 2131886150;
    public static int resLowerU0 = 2131886313;
    public static int resLowerU1 = 2131886416;
    public static int resLowerU2 = 2131886576;
    public static int resLowerU3 = 2131886918;
    public static int resLowerU4 = 2131887101;
    public static int resLowerU5 = 2131887249;
    public static int resLowerU6 = 2131887404;

    public static int resLowerV = 2131886151;
    public static int resLowerV0 = 2131886318;
    public static int resLowerV1 = 2131886417;
    public static int resLowerV2 = 2131886577;
    public static int resLowerV3 = 2131886919;
    public static int resLowerV4 = 2131887102;
    public static int resLowerV5 = 2131887252;
    public static int resLowerV6 = 2131887410;

    public static int resLowerW = 2131886156;
    public static int resLowerW0 = 2131886325;
    public static int resLowerW1 = 2131886418;
    public static int resLowerW2 = 2131886578;
    public static int resLowerW3 = 2131886920;
    public static int resLowerW4 = 2131887106;
    public static int resLowerW5 = 2131887257;
    public static int resLowerW6 = 2131887411;

    public static int resLowerX = 2131886157;
    public static int resLowerX0 = 2131886326;
    public static int resLowerX1 = 2131886419;
    public static int resLowerX2 = 2131886579;
    public static int resLowerX3 = 2131886921;
    public static int resLowerX4 = 2131887137;
    public static int resLowerX5 = 2131887264;
    public static int resLowerX6 = 2131887413;

    public static int resLowerY = 2131886158;
    public static int resLowerY0 = 2131886328;
    public static int resLowerY1 = 2131886421;
    public static int resLowerY2 = 2131886580;
    public static int resLowerY3 = 2131886922;
    public static int resLowerY4 = 2131887141;
    public static int resLowerY5 = 2131887270;
    public static int resLowerY6 = 2131887414;

    public static int resLowerZ = 2131886159;
    public static int resLowerZ0 = 2131886329;
    public static int resLowerZ1 = 2131886422;
    public static int resLowerZ2 = 2131886581;
    public static int resLowerZ3 = 2131886925;
    public static int resLowerZ4 = 2131887142;
    public static int resLowerZ5 = 2131887272;
    public static int resLowerZ6 = 2131887415;

    /** Descriptive names used by callers; each points at the generated string id. */
    public static int appPackageId = R.string.appPackageId;
    /**
     * Each descriptive field copies its R.string value once, at class initialization. Changing a
     * field later affects only this copy, not R.string or the other fields that read the same
     * entry.
     */
    public static int bboxZoomDescription = R.string.bboxZoomDescription;
    /**
     * cache_map, cacheMap and cacheMapTitle all read R.string.cache_map and so start with the same
     * value. Reassigning one of them does not change the other two.
     */
    public static int cache_map = R.string.cache_map;
    public static int cacheAlong = R.string.cacheAlong;
    public static int cacheDownloadUnavailable = R.string.cacheDownloadUnavailable;
    public static int cacheMap = R.string.cache_map;
    public static int cacheMapTitle = R.string.cache_map;
    public static int cancelled = R.string.cancelled;
    public static int city = R.string.city;
    public static int completeStartupTitle = R.string.completeStartupTitle;
    public static int deviceInfo = R.string.deviceInfo;
    public static int emptyListTitle = R.string.emptyListTitle;
    public static int exportTitle = R.string.exportTitle;
    public static int finished = R.string.finished;
    public static int finishedWithErrors = R.string.finishedWithErrors;
    /**
     * gotoLabel reads R.string.startGoto rather than an entry of its own name. Renaming that
     * string resource means updating this line, not a gotoLabel entry.
     */
    public static int gotoLabel = R.string.startGoto;
    public static int gotoTarget = R.string.gotoTarget;
    public static int grid = R.string.grid;
    /**
     * gui_add_point, gui_lower_undo and gui_move_point map to differently named entries (addPoint,
     * undo, movePoint). gui_route_length, gui_route_saved and gui_sort keep the same name as their
     * entry.
     */
    public static int gui_add_point = R.string.addPoint;
    public static int gui_lower_undo = R.string.undo;
    public static int gui_move_point = R.string.movePoint;
    public static int gui_route_length = R.string.gui_route_length;
    public static int gui_route_saved = R.string.gui_route_saved;
    public static int gui_sort = R.string.gui_sort;
    /**
     * gui_upper_redo and gui_upper_rename likewise read R.string.redo and R.string.rename, so a
     * search for the field name will not find the resource.
     */
    public static int gui_upper_redo = R.string.redo;
    public static int gui_upper_rename = R.string.rename;
    public static int guidanceMenuTitle = R.string.guidanceMenuTitle;
    public static int helpTitle = R.string.helpTitle;
    public static int item = R.string.item;
    public static int layerToggleTitle = R.string.layerToggleTitle;
    public static int liveTrack = R.string.liveTrack;
    public static int manageLayersTitle = R.string.manageLayersTitle;
    public static int manageWaypoints = R.string.manageWaypoints;
    public static int mapLabel = R.string.mapLabel;
    /**
     * markerBearing and markerDistance read the plain entries R.string.bearing and
     * R.string.distance, which other code could also use directly.
     */
    public static int markerBearing = R.string.bearing;
    public static int markerDistance = R.string.distance;
    public static int markers = R.string.markers;
    public static int markerTitle = R.string.markerTitle;
    public static int menuActivityClassName = R.string.menuActivityClassName;
    public static int notImplementedTitle = R.string.notImplementedTitle;
    public static int objects = R.string.objects;
    public static int optionsTitle = R.string.optionsTitle;
    public static int pauseLabel = R.string.pauseLabel;
    public static int permBackgroundLocationMessage = R.string.permBackgroundLocationMessage;
    public static int permissionRationaleMessage = R.string.permissionRationaleMessage;
    public static int permissionRationaleTitle = R.string.permissionRationaleTitle;
    public static int permLocationMessage = R.string.permLocationMessage;
    public static int permLocationTitle = R.string.permLocationTitle;
    public static int permNotificationsMessage = R.string.permNotificationsMessage;
    public static int permNotificationsTitle = R.string.permNotificationsTitle;
    public static int permStorageMessage = R.string.permStorageMessage;
    public static int permStorageTitle = R.string.permStorageTitle;
    public static int piapNotice10Message = R.string.piapNotice10Message;
    public static int piapNotice5Message = R.string.piapNotice5Message;
    public static int piapNoticeMessage = R.string.piapNoticeMessage;
    public static int pickerTitle = R.string.pickerTitle;
    public static int resumeLabel = R.string.resumeLabel;
    public static int revision = R.string.revision;
    public static int route = R.string.route;
    public static int route_style = R.string.route_style;
    public static int routeGuidanceLabel = R.string.routeGuidanceLabel;
    public static int routeZoomDescription = R.string.routeZoomDescription;
    public static int routingResult = R.string.routingResult;
    public static int saveToDownloadsTitle = R.string.saveToDownloadsTitle;
    public static int saveTrackMessage = R.string.saveTrackMessage;
    public static int saveTrackTitle = R.string.saveTrackTitle;
    public static int shape = R.string.shape;
    public static int shapes = R.string.shapes;
    public static int specificsClassName = R.string.specificsClassName;
    public static int stopAllLabel = R.string.stopAllLabel;
    /**
     * stopLabel reads R.string.stop, while the neighbouring stopAllLabel reads an entry of its own
     * name.
     */
    public static int stopLabel = R.string.stop;
    public static int taskInterrupted = R.string.taskInterrupted;
    public static int textExport = R.string.textExport;
    public static int tileProgress = R.string.tileProgress;
    public static int track = R.string.track;
    /**
     * trackListTitle and tracks both read R.string.tracks, so they start equal and diverge only if
     * one of them is reassigned.
     */
    public static int trackListTitle = R.string.tracks;
    public static int trackRecordingLabel = R.string.trackRecordingLabel;
    public static int tracks = R.string.tracks;
    public static int trackSavedMessage = R.string.trackSavedMessage;
    public static int trackStyle = R.string.trackStyle;
    public static int tripMasterTitle = R.string.tripMasterTitle;
    public static int tutorialTitle = R.string.tutorialTitle;
    public static int waitingForLocation = R.string.waitingForLocation;
    /**
     * waypointListTitle and waypoints both read R.string.waypoints, which mirrors the tracks pair
     * above.
     */
    public static int waypointListTitle = R.string.waypoints;
    public static int waypoints = R.string.waypoints;
    public static int zoomLevelHint = R.string.zoomLevelHint;
}
