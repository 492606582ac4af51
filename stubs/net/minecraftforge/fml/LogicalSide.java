package net.minecraftforge.fml;

/**
 * Stand-in for Forge's logical side: which side of the game an event runs on.
 */
public enum LogicalSide {
    CLIENT,
    SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
