/*
 * Declares int identifiers that other code reads through a single class. The first group are
 * literal values named by letter, case and a digit suffix. The rest copy layout and view ids from
 * the app's R class under their own names. The class only stores these values; their meaning lies
 * in the code that reads them.
 */
package app.res;

import com.ralrerix.android.R;

// Generated resource identifiers.
public final class ResourceIds {
    /**
     * These are compile-time constants, so the Java compiler copies each value into every class
     * that reads it. If a number here changes, every class that uses it must be recompiled, or it
     * will keep the old value. Because they are constants, they can also be used as switch case
     * labels. Every value in this class is distinct, so no two case labels taken from it can
     * clash.
     */
    public static final int resIdA = 2131492929;

    /**
     * The values fall into separate, non-overlapping bands, and each band increases from A to Z.
     * The plain upper-case names run from 2131492929 to 2131492978. The 0 suffix runs from
     * 2131493015 to 2131493046. The 1 suffix runs from 2131493093 to 2131493128. A new value has
     * to keep its band clear of the others, or it will collide with an existing id.
     */
    public static final int resIdA0 = 2131493015;

    /**
     * Every upper-case letter from A to Z has a plain, a 0 and a 1 entry, and none has a 2 entry;
     * the 1 band starts here at 2131493093.
     */
    public static final int resIdA1 = 2131493093;

    public static final int resIdB = 2131492930;

    /**
     * The 0 band skips 2131493016 between resIdA0 and resIdB0, then runs without gaps from resIdC0
     * at 2131493018 to resIdL0 at 2131493027.
     */
    public static final int resIdB0 = 2131493017;

    public static final int resIdB1 = 2131493094;

    public static final int resIdC = 2131492931;

    public static final int resIdC0 = 2131493018;

    /**
     * resIdC1 is two above resIdB1, and no literal field in this class holds 2131493095 between
     * them.
     */
    public static final int resIdC1 = 2131493096;

    public static final int resIdD = 2131492932;

    public static final int resIdD0 = 2131493019;

    public static final int resIdD1 = 2131493097;

    public static final int resIdE = 2131492933;

    public static final int resIdE0 = 2131493020;

    public static final int resIdE1 = 2131493098;

    public static final int resIdF = 2131492934;

    public static final int resIdF0 = 2131493021;

    /**
     * resIdF1 is 2131493100, two above resIdE1; resIdG1 through resIdK1 then run by ones up to
     * 2131493105.
     */
    public static final int resIdF1 = 2131493100;

    /**
     * Values are not always consecutive. resIdF + 1 gives 2131492935, but resIdG is 2131492936. So
     * an id cannot be worked out from its neighbour by adding an offset. Refer to each field by
     * name instead.
     */
    public static final int resIdG = 2131492936;

    public static final int resIdG0 = 2131493022;

    public static final int resIdG1 = 2131493101;

    public static final int resIdH = 2131492937;

    public static final int resIdH0 = 2131493023;

    public static final int resIdH1 = 2131493102;

    public static final int resIdI = 2131492938;

    public static final int resIdI0 = 2131493024;

    public static final int resIdI1 = 2131493103;

    /**
     * resIdJ is 2131492940, two above resIdI, which is a second gap in the plain band like the one
     * before resIdG.
     */
    public static final int resIdJ = 2131492940;

    public static final int resIdJ0 = 2131493025;

    public static final int resIdJ1 = 2131493104;

    public static final int resIdK = 2131492941;

    public static final int resIdK0 = 2131493026;

    public static final int resIdK1 = 2131493105;

    /**
     * resIdL skips two values after resIdK, and resIdM at 2131492961 is 17 above resIdL, the
     * largest step in the plain upper-case band.
     */
    public static final int resIdL = 2131492944;

    public static final int resIdL0 = 2131493027;

    /**
     * The 1 band is not a fixed offset from the 0 band: resIdK1 minus resIdK0 is 79, while resIdL1
     * minus resIdL0 is 83.
     */
    public static final int resIdL1 = 2131493110;

    public static final int resIdM = 2131492961;

    /**
     * resIdM0 is two above resIdL0; from here the 0 band runs by ones through resIdV0 at
     * 2131493038.
     */
    public static final int resIdM0 = 2131493029;

    public static final int resIdM1 = 2131493111;

    public static final int resIdN = 2131492963;

    public static final int resIdN0 = 2131493030;

    public static final int resIdN1 = 2131493113;

    public static final int resIdO = 2131492964;

    public static final int resIdO0 = 2131493031;

    public static final int resIdO1 = 2131493115;

    public static final int resIdP = 2131492966;

    public static final int resIdP0 = 2131493032;

    public static final int resIdP1 = 2131493116;

    public static final int resIdQ = 2131492967;

    public static final int resIdQ0 = 2131493033;

    public static final int resIdQ1 = 2131493117;

    /**
     * resIdR through resIdV run by ones from 2131492968 to 2131492972.
     */
    public static final int resIdR = 2131492968;

    public static final int resIdR0 = 2131493034;

    public static final int resIdR1 = 2131493118;

    public static final int resIdS = 2131492969;

    public static final int resIdS0 = 2131493035;

    public static final int resIdS1 = 2131493120;

    public static final int resIdT = 2131492970;

    public static final int resIdT0 = 2131493036;

    public static final int resIdT1 = 2131493121;

    public static final int resIdU = 2131492971;

    public static final int resIdU0 = 2131493037;

    public static final int resIdU1 = 2131493122;

    public static final int resIdV = 2131492972;

    public static final int resIdV0 = 2131493038;

    public static final int resIdV1 = 2131493123;

    public static final int resIdW = 2131492974;

    /**
     * resIdW0 jumps five above resIdV0 to 2131493043; resIdX0 to resIdZ0 then fill the band up to
     * 2131493046.
     */
    public static final int resIdW0 = 2131493043;

    public static final int resIdW1 = 2131493124;

    public static final int resIdX = 2131492976;

    public static final int resIdX0 = 2131493044;

    public static final int resIdX1 = 2131493125;

    public static final int resIdY = 2131492977;

    public static final int resIdY0 = 2131493045;

    public static final int resIdY1 = 2131493127;

    public static final int resIdZ = 2131492978;

    public static final int resIdZ0 = 2131493046;

    /**
     * resIdZ1 at 2131493128 is the highest upper-case value; only the lower-case 2 entries lie
     * above it.
     */
    public static final int resIdZ1 = 2131493128;

    /**
     * The lower-case names use their own bands. The plain names run from 2131492892 to 2131492928,
     * which sits just below resIdA. The 0 suffix runs from 2131492979 to 2131493014, and the 1
     * suffix from 2131493047 to 2131493091. These bands interleave with the upper-case ones but
     * never overlap them.
     */
    public static final int resIdLowerA = 2131492892;

    /**
     * Each lower-case letter has the same plain, 0 and 1 set of entries, but its values sit in the
     * lower-case bands rather than next to the matching upper-case letter.
     */
    public static final int resIdLowerA0 = 2131492979;

    public static final int resIdLowerA1 = 2131493047;

    /**
     * Only resIdLowerA through resIdLowerL have a 2 suffix. Those values run from 2131493129 to
     * 2131493142, above every other value in the class. No resIdLowerM2 through resIdLowerZ2
     * exist.
     */
    public static final int resIdLowerA2 = 2131493129;

    /**
     * The lower-case plain band is not consecutive either: resIdLowerB is one above resIdLowerA,
     * but resIdLowerC is two above resIdLowerB.
     */
    public static final int resIdLowerB = 2131492893;

    public static final int resIdLowerB0 = 2131492980;

    public static final int resIdLowerB1 = 2131493048;

    /**
     * resIdLowerB2 is two above resIdLowerA2, so no literal field holds 2131493130; from
     * resIdLowerC2 the 2 band climbs by ones to resIdLowerG2.
     */
    public static final int resIdLowerB2 = 2131493131;

    public static final int resIdLowerC = 2131492895;

    public static final int resIdLowerC0 = 2131492982;

    public static final int resIdLowerC1 = 2131493049;

    public static final int resIdLowerC2 = 2131493132;

    public static final int resIdLowerD = 2131492897;

    public static final int resIdLowerD0 = 2131492984;

    public static final int resIdLowerD1 = 2131493050;

    public static final int resIdLowerD2 = 2131493133;

    public static final int resIdLowerE = 2131492898;

    public static final int resIdLowerE0 = 2131492985;

    public static final int resIdLowerE1 = 2131493052;

    public static final int resIdLowerE2 = 2131493134;

    public static final int resIdLowerF = 2131492899;

    /**
     * resIdLowerF0 is four above resIdLowerE0, the widest step in the lower-case 0 band.
     */
    public static final int resIdLowerF0 = 2131492989;

    public static final int resIdLowerF1 = 2131493053;

    public static final int resIdLowerF2 = 2131493135;

    public static final int resIdLowerG = 2131492900;

    public static final int resIdLowerG0 = 2131492990;

    public static final int resIdLowerG1 = 2131493054;

    public static final int resIdLowerG2 = 2131493136;

    /**
     * resIdLowerH is four above resIdLowerG; resIdLowerH through resIdLowerX then run by ones up
     * to 2131492920.
     */
    public static final int resIdLowerH = 2131492904;

    public static final int resIdLowerH0 = 2131492991;

    public static final int resIdLowerH1 = 2131493057;

    /**
     * resIdLowerH2 skips 2131493137 after resIdLowerG2; the band then runs by ones to resIdLowerL2
     * at 2131493142.
     */
    public static final int resIdLowerH2 = 2131493138;

    public static final int resIdLowerI = 2131492905;

    public static final int resIdLowerI0 = 2131492993;

    public static final int resIdLowerI1 = 2131493059;

    public static final int resIdLowerI2 = 2131493139;

    public static final int resIdLowerJ = 2131492906;

    public static final int resIdLowerJ0 = 2131492994;

    public static final int resIdLowerJ1 = 2131493060;

    public static final int resIdLowerJ2 = 2131493140;

    public static final int resIdLowerK = 2131492907;

    public static final int resIdLowerK0 = 2131492996;

    public static final int resIdLowerK1 = 2131493061;

    public static final int resIdLowerK2 = 2131493141;

    public static final int resIdLowerL = 2131492908;

    public static final int resIdLowerL0 = 2131492997;

    public static final int resIdLowerL1 = 2131493062;

    public static final int resIdLowerL2 = 2131493142;

    public static final int resIdLowerM = 2131492909;

    public static final int resIdLowerM0 = 2131492998;

    /**
     * resIdLowerM1 at 2131493064 is two above resIdLowerL1; the 1 band then steps by ones up to
     * resIdLowerP1.
     */
    public static final int resIdLowerM1 = 2131493064;

    public static final int resIdLowerN = 2131492910;

    public static final int resIdLowerN0 = 2131492999;

    public static final int resIdLowerN1 = 2131493065;

    public static final int resIdLowerO = 2131492911;

    public static final int resIdLowerO0 = 2131493001;

    public static final int resIdLowerO1 = 2131493066;

    public static final int resIdLowerP = 2131492912;

    public static final int resIdLowerP0 = 2131493002;

    public static final int resIdLowerP1 = 2131493067;

    public static final int resIdLowerQ = 2131492913;

    public static final int resIdLowerQ0 = 2131493003;

    public static final int resIdLowerQ1 = 2131493069;

    public static final int resIdLowerR = 2131492914;

    public static final int resIdLowerR0 = 2131493004;

    public static final int resIdLowerR1 = 2131493070;

    public static final int resIdLowerS = 2131492915;

    public static final int resIdLowerS0 = 2131493005;

    /**
     * resIdLowerS1 at 2131493083 is 13 above resIdLowerR1 at 2131493070, the largest step in the
     * lower-case 1 band.
     */
    public static final int resIdLowerS1 = 2131493083;

    public static final int resIdLowerT = 2131492916;

    public static final int resIdLowerT0 = 2131493006;

    public static final int resIdLowerT1 = 2131493084;

    public static final int resIdLowerU = 2131492917;

    public static final int resIdLowerU0 = 2131493008;

    public static final int resIdLowerU1 = 2131493086;

    public static final int resIdLowerV = 2131492918;

    public static final int resIdLowerV0 = 2131493009;

    public static final int resIdLowerV1 = 2131493087;

    public static final int resIdLowerW = 2131492919;

    public static final int resIdLowerW0 = 2131493010;

    public static final int resIdLowerW1 = 2131493088;

    public static final int resIdLowerX = 2131492920;

    public static final int resIdLowerX0 = 2131493012;

    public static final int resIdLowerX1 = 2131493089;

    /**
     * resIdLowerY is seven above resIdLowerX, and resIdLowerZ at 2131492928 sits one below resIdA,
     * so the lower-case and upper-case plain bands meet with no value between them.
     */
    public static final int resIdLowerY = 2131492927;

    public static final int resIdLowerY0 = 2131493013;

    public static final int resIdLowerY1 = 2131493090;

    public static final int resIdLowerZ = 2131492928;

    public static final int resIdLowerZ0 = 2131493014;

    public static final int resIdLowerZ1 = 2131493091;

    /**
     * Unlike the literal fields, this field and the layout and view fields after it copy their
     * values from R, so they follow whatever ids R holds.
     */
    public static final int dropDownHeaderLayout = com.ralrerix.android.R.layout.drop_down_header;

    public static final int startup_activity = com.ralrerix.android.R.layout.startup_activity;
    public static final int notification_dialog = com.ralrerix.android.R.layout.notification_dialog;
    public static final int credentials_dialog = com.ralrerix.android.R.layout.credentials_dialog;
    /**
     * Uses a camel-case name, while the three layout fields above keep the resource's snake-case
     * names.
     */
    public static final int annotationActivity = com.ralrerix.android.R.layout.annotation_activity;

    // View ids of the app's layouts.
    public static final int dropDownTitle = R.id.dropDownTitle;
    /**
     * These reach R through the imported class, while the layout fields above spell out the full
     * package; both forms refer to the same R class.
     */
    public static final int dropDownDivider = R.id.dropDownDivider;
    public static final int dropDownArrow = R.id.dropDownArrow;

    public static final int fragment_panel = R.id.fragment_panel;
    /**
     * fragment_container here and fragmentContainer below come from two differently named R ids,
     * so one cannot stand in for the other.
     */
    public static final int fragment_container = R.id.fragment_container;
    public static final int progress_view = R.id.progress_view;
    public static final int title_text = R.id.title_text;
    public static final int subtitle_text = R.id.subtitle_text;
    public static final int status_text = R.id.status_text;
    public static final int bottom_container = R.id.bottom_container;
    public static final int top_spacer = R.id.top_spacer;
    public static final int notification_message = R.id.notification_message;
    public static final int notification_accept_button = R.id.notification_accept_button;
    public static final int notification_decline_button = R.id.notification_decline_button;
    public static final int username_input = R.id.username_input;
    public static final int password_input = R.id.password_input;
    public static final int login_button = R.id.login_button;
    public static final int cancel_button = R.id.cancel_button;
    public static final int fragmentContainer = R.id.fragmentContainer;
}
