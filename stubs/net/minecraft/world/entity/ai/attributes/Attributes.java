package net.minecraft.world.entity.ai.attributes;

/**
 * Stand-in for Minecraft's attribute constants; f_22279_ is Forge 1.20.1's SRG name of
 * MOVEMENT_SPEED.
 */
public final class Attributes {
    /** A player's base walking speed. */
    public static final Attribute MOVEMENT_SPEED = new Attribute(0.1D);
    public static final Attribute f_22279_ = MOVEMENT_SPEED;

    private Attributes() {
    }
}
