package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for an entity's value of one attribute and the modifiers on it, keyed by their ids.
 * Each m_ method is Forge 1.20.1's SRG name of the member above it, which took a UUID id.
 */
public class AttributeInstance {
    private final Attribute attribute;
    private final Map<Object, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
    }

    public AttributeModifier getModifier(Object id) {
        return modifiers.get(id);
    }

    public AttributeModifier m_22111_(UUID id) {
        return getModifier(id);
    }

    public Set<AttributeModifier> getModifiers() {
        return Set.copyOf(modifiers.values());
    }

    /** Like Minecraft's, this throws when a modifier with the same id is already present. */
    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute: " + modifier.id());
        }
    }

    public void m_22118_(AttributeModifier modifier) {
        addTransientModifier(modifier);
    }

    public void removeModifier(Object id) {
        modifiers.remove(id);
    }

    public void m_22120_(UUID id) {
        removeModifier(id);
    }

    public void removeModifier(AttributeModifier modifier) {
        removeModifier(modifier.id());
    }

    /** The base value, multiplied by (1 + amount) for each total-multiply modifier. */
    public double getValue() {
        double value = attribute.getDefaultValue();
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                value *= 1.0D + modifier.amount();
            }
        }
        return value;
    }
}
