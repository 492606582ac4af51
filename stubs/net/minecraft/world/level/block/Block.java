package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for a Minecraft block, known by its id.
 */
public class Block {
    private final Identifier id;
    /**
     * Each block here has one fixed state, unlike Minecraft's property-built states.
     */
    private final BlockState defaultState = new BlockState(this);

    public Block(Identifier id) {
        this.id = id;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
