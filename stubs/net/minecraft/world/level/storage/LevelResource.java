package net.minecraft.world.level.storage;

/**
 * Stand-in for Minecraft's name of a place inside a world folder; ROOT is the folder itself.
 */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
