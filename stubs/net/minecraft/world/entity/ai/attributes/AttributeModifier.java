package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for a Minecraft attribute modifier, with both the 1.20.1 form (UUID and name) and the
 * current one (Identifier). m_22218_ is Forge 1.20.1's SRG name of the amount.
 */
public final class AttributeModifier {
    private final Object id;
    private final double amount;
    private final Operation operation;

    /** The name is only a label in Minecraft and is not kept here. */
    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this((Object) id, amount, operation);
    }

    public AttributeModifier(Identifier id, double amount, Operation operation) {
        this((Object) id, amount, operation);
    }

    private AttributeModifier(Object id, double amount, Operation operation) {
        this.id = id;
        this.amount = amount;
        this.operation = operation;
    }

    /** A UUID or an Identifier, whichever constructor made the modifier. */
    public Object id() {
        return id;
    }

    public double amount() {
        return amount;
    }

    public double m_22218_() {
        return amount();
    }

    public Operation operation() {
        return operation;
    }

    public enum Operation {
        ADD_VALUE,
        ADD_MULTIPLIED_BASE,
        ADD_MULTIPLIED_TOTAL;

        /** The 1.20.1 name of ADD_MULTIPLIED_TOTAL. */
        public static final Operation MULTIPLY_TOTAL = ADD_MULTIPLIED_TOTAL;
    }
}
