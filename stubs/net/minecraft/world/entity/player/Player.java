package net.minecraft.world.entity.player;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.Level;

/**
 * Stand-in for a Minecraft player: a position, its attributes and the states the mod reads. Each
 * m_ method is Forge 1.20.1's SRG name of the member above it. A player is never a spectator,
 * passenger or fall-flying here unless a subclass says so.
 */
public abstract class Player {
    private final Level level;
    /**
     * A random id, unlike Minecraft's player, whose id comes from its game profile.
     */
    private final UUID uuid = UUID.randomUUID();
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private double x;
    private double y;
    private double z;
    private boolean onGround;
    private boolean sprinting;

    protected Player(Level level) {
        this.level = level;
    }

    /**
     * Creates an instance for any attribute on first request, so this never gives null. Minecraft
     * gives null for an attribute the entity does not have.
     */
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return getAttribute(attribute);
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean m_5833_() {
        return isSpectator();
    }

    public boolean isPassenger() {
        return false;
    }

    public boolean m_20159_() {
        return isPassenger();
    }

    public boolean isFallFlying() {
        return false;
    }

    public boolean m_21255_() {
        return isFallFlying();
    }

    public Level level() {
        return level;
    }

    public Level m_9236_() {
        return level();
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public BlockPos m_20183_() {
        return blockPosition();
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean m_20096_() {
        return onGround();
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean m_20142_() {
        return isSprinting();
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public UUID getUUID() {
        return uuid;
    }
}
