package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's block constants, with the two that the mod names.
 */
public final class Blocks {
    public static final Block AIR = new Block(Identifier.parse("air"));
    public static final Block DIRT_PATH = new Block(Identifier.parse("dirt_path"));

    private Blocks() {
    }
}
