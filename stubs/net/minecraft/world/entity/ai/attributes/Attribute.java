package net.minecraft.world.entity.ai.attributes;

/**
 * Stand-in for a Minecraft attribute: only its base value.
 */
public class Attribute {
    private final double defaultValue;

    public Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }
}
