package net.minecraft.core;

/**
 * Stand-in for Minecraft's block position; the m_ names are Forge 1.20.1's SRG names of the same
 * members.
 */
public record BlockPos(int x, int y, int z) {

    public BlockPos below() {
        return below(1);
    }

    public BlockPos below(int distance) {
        return new BlockPos(x, y - distance, z);
    }

    public BlockPos m_7495_() {
        return below();
    }

    public BlockPos m_6625_(int distance) {
        return below(distance);
    }
}
