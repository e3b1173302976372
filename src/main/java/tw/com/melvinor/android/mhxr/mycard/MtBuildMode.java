/*
 * Process-wide build flags held in public static fields, with master on by default. Each setter
 * changes one flag alone, so more than one flag can be true at once.
 */
package tw.com.melvinor.android.mhxr.mycard;

public final class MtBuildMode {
    public static boolean buildDevelop = false;
    public static boolean buildProduction = false;
    public static boolean buildMaster = true;

    public static void setBuildDevelop(boolean bool) {
        buildDevelop = bool;
    }
    public static void setBuildProduction(boolean bool) {
        buildProduction = bool;
    }
    public static void setBuildMaster(boolean bool) {
        buildMaster = bool;
    }
}
