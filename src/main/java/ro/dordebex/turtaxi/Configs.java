/*
 * Keeps static state shared by MainActivity and LocationPlug: the latest fix, the activity
 * reference, the listener flag and the permission results.
 */
package ro.dordebex.turtaxi;

public final class Configs {

    public static double gLat = 0.0d;
    public static double gLon = 0.0d;
    public static double gAcc = 0.0d;

    public static MainActivity context = null;

    public static boolean IHaveListener = false;

    public static boolean permisiuneGPS = false;
    public static boolean permisiuneWifi = false;

}
