/*
 * Constants naming the mod in config file names and log messages.
 */
package ru.selrorel.pathspeed;

public final class PathSpeedCommon {
    public static final String MOD_ID = "pathspeed";
    public static final String MOD_NAME = "PathSpeed";

    private PathSpeedCommon() {
    }
}
