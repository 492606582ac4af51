/*
 * Keeps a player's movement-speed attribute in step with the configuration by adding, replacing or
 * removing one transient multiply-total modifier on each call to tick. shouldBoost decides from
 * the player's state and the blocks at or below the feet. tick then compares the wanted bonus with
 * the modifiers it recognises as this mod's own and changes the attribute only when they differ.
 * Accessors and constructors that differ between game versions are reached by reflection with
 * ordered fallbacks, and each failure yields null, false or 0.0 instead of an exception.
 */
package ru.selrorel.pathspeed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public final class PathSpeedHandler {

    /**
     * A modifier counts as this mod's own if it carries any one of three markers: this UUID or
     * name, used by the UUID-keyed constructor, or the namespaced id, used by the id-keyed one.
     * Leftovers of either form are therefore found and cleared.
     */
    private static final UUID LEGACY_MODIFIER_UUID = UUID.fromString("3f761e86-6497-4c8f-84d1-4f4ed4e00b57");
    private static final String LEGACY_MODIFIER_NAME = "pathspeed.path_bonus";
    private static final String MODERN_MODIFIER_ID = "pathspeed:path_bonus";
    /**
     * This tolerance lets an unchanged multiplier leave the modifier in place instead of removing
     * and re-adding it every tick.
     */
    private static final double EPSILON = 1.0E-7;

    private PathSpeedHandler() {
    }

    /**
     * Call once per tick for a server player. With a configured multiplier of 1.25 on a boost
     * block, desiredAmount is 0.25, and the multiply-total operation scales the final speed by
     * 1.25. A multiplier of 1.0 or below, or no boost, gives 0.0 and strips every owned modifier.
     */
    public static void tick(ServerPlayer player) {
        AttributeInstance speedAttribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttribute == null) {
            return;
        }

        double desiredAmount = 0.0;
        if (shouldBoost(player)) {
            double speedMultiplier = PathSpeedConfig.getSpeedMultiplier();
            if (speedMultiplier > 1.0) {
                desiredAmount = speedMultiplier - 1.0;
            }
        }

        List<AttributeModifier> existingOwned = findOwnedModifiers(speedAttribute);
        if (desiredAmount <= 0.0) {
            removeModifiers(speedAttribute, existingOwned);
            return;
        }

        // Only a single owned modifier with a matching amount is left alone. Duplicates or a stale
        // amount fall through to a full remove-and-recreate. If the amount cannot be read it comes
        // back as 0.0, which never matches a positive wanted amount, so the modifier is rebuilt
        // every tick.
        if (existingOwned.size() == 1) {
            double existingAmount = getModifierAmount(existingOwned.get(0));
            if (Math.abs(existingAmount - desiredAmount) <= EPSILON) {
                return;
            }
        }

        removeModifiers(speedAttribute, existingOwned);
        AttributeModifier modifier = createModifier(desiredAmount);
        // A null here means no operation or constructor form was available. The old modifiers are
        // already gone, so the player is left without a bonus.
        if (modifier != null) {
            addTransientModifier(speedAttribute, modifier);
        }
    }

    private static boolean shouldBoost(ServerPlayer player) {
        if (player.isSpectator() || player.isPassenger() || player.isFallFlying()) {
            return false;
        }

        Level level = resolvePlayerLevel(player);
        if (level == null) {
            return false;
        }

        BlockPos feetPos = player.blockPosition();
        // On the ground, both the block at the feet position and the block directly under it are
        // checked.
        if (isPlayerOnGround(player)) {
            return PathSpeedConfig.isBoostBlock(level.getBlockState(feetPos))
                    || PathSpeedConfig.isBoostBlock(level.getBlockState(feetPos.below()));
        }

        if (!PathSpeedConfig.isBoostWhileAirborne()) {
            return false;
        }

        if (PathSpeedConfig.isAirborneBoostRequiresSprint() && !player.isSprinting()) {
            return false;
        }

        // In the air, the scan covers reach + 1 blocks from the feet down. With reach 2 it checks
        // feetPos, one below and two below; a negative reach checks nothing and returns false.
        int reach = PathSpeedConfig.getAirborneBoostReach();
        for (int dy = 0; dy <= reach; dy++) {
            if (PathSpeedConfig.isBoostBlock(level.getBlockState(feetPos.below(dy)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * If neither accessor exists or returns a Boolean, the player is treated as airborne and the
     * airborne rules decide.
     */
    private static boolean isPlayerOnGround(ServerPlayer player) {
        try {
            Method onGroundMethod = player.getClass().getMethod("onGround");
            Object value = onGroundMethod.invoke(player);
            if (value instanceof Boolean onGround) {
                return onGround;
            }
        } catch (ReflectiveOperationException ignored) {
        }

        try {
            Method isOnGroundMethod = player.getClass().getMethod("isOnGround");
            Object value = isOnGroundMethod.invoke(player);
            if (value instanceof Boolean onGround) {
                return onGround;
            }
        } catch (ReflectiveOperationException ignored) {
        }

        return false;
    }

    /**
     * Tries a level() method first, then a public level field. Null makes shouldBoost refuse the
     * bonus.
     */
    private static Level resolvePlayerLevel(ServerPlayer player) {
        try {
            Method levelMethod = player.getClass().getMethod("level");
            Object value = levelMethod.invoke(player);
            if (value instanceof Level level) {
                return level;
            }
        } catch (ReflectiveOperationException ignored) {
        }

        try {
            return (Level) player.getClass().getField("level").get(player);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static List<AttributeModifier> findOwnedModifiers(AttributeInstance attributeInstance) {
        List<AttributeModifier> owned = new ArrayList<>();
        for (AttributeModifier modifier : attributeInstance.getModifiers()) {
            if (isOwnedModifier(modifier)) {
                owned.add(modifier);
            }
        }
        return owned;
    }

    /**
     * A UUID id is compared with the legacy UUID. Any other id is compared by its string form,
     * which for a namespaced id prints as namespace:path. Failing both, the name is matched.
     */
    private static boolean isOwnedModifier(AttributeModifier modifier) {
        Object id = invokeNoArg(modifier, "id");
        if (id == null) {
            id = invokeNoArg(modifier, "getId");
        }
        if (id instanceof UUID uuid && LEGACY_MODIFIER_UUID.equals(uuid)) {
            return true;
        }
        if (id != null && MODERN_MODIFIER_ID.equals(id.toString())) {
            return true;
        }

        Object name = invokeNoArg(modifier, "name");
        if (name == null) {
            name = invokeNoArg(modifier, "getName");
        }
        return name instanceof String string && LEGACY_MODIFIER_NAME.equals(string);
    }

    /**
     * Each removal is guarded on its own, so a failure on one modifier does not stop the rest from
     * being removed.
     */
    private static void removeModifiers(AttributeInstance attributeInstance, List<AttributeModifier> modifiers) {
        for (AttributeModifier modifier : modifiers) {
            try {
                attributeInstance.removeModifier(modifier);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * If the attribute throws an IllegalArgumentException, it is ignored and the player has no
     * bonus this tick; the next tick finds no owned modifier and tries again.
     */
    private static void addTransientModifier(AttributeInstance attributeInstance, AttributeModifier modifier) {
        try {
            attributeInstance.addTransientModifier(modifier);
        } catch (IllegalArgumentException ignored) {
        }
    }

    private static double getModifierAmount(AttributeModifier modifier) {
        try {
            Method amountMethod = modifier.getClass().getMethod("amount");
            Object value = amountMethod.invoke(modifier);
            if (value instanceof Number number) {
                return number.doubleValue();
            }
        } catch (ReflectiveOperationException ignored) {
        }

        try {
            Method getAmountMethod = modifier.getClass().getMethod("getAmount");
            Object value = getAmountMethod.invoke(modifier);
            if (value instanceof Number number) {
                return number.doubleValue();
            }
        } catch (ReflectiveOperationException ignored) {
        }

        return 0.0;
    }

    /**
     * The operation is resolved first because both constructor forms need it. The id-keyed form is
     * preferred; the UUID-and-name form is used when the id cannot be built or that constructor is
     * absent.
     */
    private static AttributeModifier createModifier(double amount) {
        AttributeModifier.Operation operation = resolveMultiplyTotalOperation();
        if (operation == null) {
            return null;
        }

        Object modernId = parseResourceLocation(MODERN_MODIFIER_ID);
        AttributeModifier modern = createModernModifier(modernId, amount, operation);
        if (modern != null) {
            return modern;
        }

        return createLegacyModifier(amount, operation);
    }

    private static AttributeModifier createModernModifier(Object modernId, double amount, AttributeModifier.Operation operation) {
        if (modernId == null) {
            return null;
        }

        try {
            // getConstructor matches parameter types exactly, so the id's runtime class must be
            // the very class the constructor declares; otherwise the result is null.
            Constructor<AttributeModifier> constructor = AttributeModifier.class
                    .getConstructor(modernId.getClass(), double.class, AttributeModifier.Operation.class);
            return constructor.newInstance(modernId, amount, operation);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static AttributeModifier createLegacyModifier(double amount, AttributeModifier.Operation operation) {
        try {
            Constructor<AttributeModifier> constructor = AttributeModifier.class
                    .getConstructor(UUID.class, String.class, double.class, AttributeModifier.Operation.class);
            return constructor.newInstance(LEGACY_MODIFIER_UUID, LEGACY_MODIFIER_NAME, amount, operation);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * If the ResourceLocation class is missing, or a factory call fails, null is returned at once
     * and Identifier is never tried, which sends createModifier to the legacy constructor.
     */
    private static Object parseResourceLocation(String rawId) {
        try {
            Class<?> resourceLocationClass = Class.forName("net.minecraft.resources.ResourceLocation");
            try {
                Method parse = resourceLocationClass.getMethod("parse", String.class);
                return parse.invoke(null, rawId);
            } catch (NoSuchMethodException ignored) {
                // Fall through to tryParse.
            }

            try {
                Method tryParse = resourceLocationClass.getMethod("tryParse", String.class);
                return tryParse.invoke(null, rawId);
            } catch (NoSuchMethodException ignored) {
                // Neither factory exists; fall back to the Identifier constructor below.
            }
        } catch (ClassNotFoundException ignored) {
            return null;
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return null;
        }

        try {
            Class<?> legacyClass = Class.forName("net.minecraft.util.Identifier");
            Constructor<?> constructor = legacyClass.getConstructor(String.class);
            return constructor.newInstance(rawId);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Returns null both when the method is absent or fails and when it returns null itself, so
     * callers then try their next accessor name.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Looks the operation up by its newer enum name, then its older one. Null means no modifier
     * can be built.
     */
    private static AttributeModifier.Operation resolveMultiplyTotalOperation() {
        try {
            return Enum.valueOf(AttributeModifier.Operation.class, "ADD_MULTIPLIED_TOTAL");
        } catch (IllegalArgumentException ignored) {
            try {
                return Enum.valueOf(AttributeModifier.Operation.class, "MULTIPLY_TOTAL");
            } catch (IllegalArgumentException ignoredToo) {
                return null;
            }
        }
    }
}
