/*
 * Adds, changes or removes one movement-speed attribute modifier on the given player each time
 * tick is called, based on whether boost blocks from PathSpeedConfig are under the player. tick
 * asks shouldBoost, turns the configured multiplier into an amount, and compares that amount with
 * the record in APPLIED, so the attribute is only touched when the amount changes. Modifiers come
 * from ModifierFactory, which picks an AttributeModifier constructor by reflection once, when the
 * class loads. If no constructor fits, tick does nothing. APPLIED is shared by all players and
 * keyed by UUID.
 */
package ru.selrorel.pathspeed;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public final class PathSpeedFabricHandler {
    /**
     * Tolerance for treating the stored and wanted amounts as equal, so small floating-point
     * differences do not cause a remove and re-add on every tick.
     */
    private static final double EPSILON = 1.0E-7D;
    private static final String MOD_NAMESPACE = "pathspeed";
    private static final String MODIFIER_PATH = "path_bonus";
    /**
     * Used as the modifier name with the legacy constructor and as the single-string key fallback.
     */
    private static final String MODIFIER_ID = MOD_NAMESPACE + ":" + MODIFIER_PATH;
    private static final ModifierFactory MODIFIER_FACTORY = ModifierFactory.create();
    /**
     * Holds, per player, the modifier this class last added and its amount; an entry is written
     * only after addTransientModifier has succeeded.
     */
    private static final Map<UUID, AppliedModifier> APPLIED = new ConcurrentHashMap<>();

    private PathSpeedFabricHandler() {
    }

    public static void tick(ServerPlayer player) {
        // A null factory means no usable operation or constructor was found, so the boost is
        // disabled entirely.
        if (MODIFIER_FACTORY == null) {
            return;
        }

        AttributeInstance speedAttribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttribute == null) {
            return;
        }

        UUID playerId = player.getUUID();
        AppliedModifier applied = APPLIED.get(playerId);

        // If the attribute no longer holds the recorded modifier, the record is stale; dropping it
        // makes the code below add a fresh modifier instead of trusting the record.
        if (applied != null && !speedAttribute.getModifiers().contains(applied.modifier)) {
            APPLIED.remove(playerId);
            applied = null;
        }

        // The amount is the multiplier minus one, so a multiplier of 1.3 gives 0.3; a multiplier
        // at or below 1 leaves it at 0, which removes any existing boost.
        double desiredAmount = 0.0D;
        if (shouldBoost(player)) {
            double multiplier = PathSpeedConfig.getSpeedMultiplier();
            if (multiplier > 1.0D) {
                desiredAmount = multiplier - 1.0D;
            }
        }

        if (desiredAmount <= 0.0D) {
            if (applied != null) {
                safeRemove(speedAttribute, applied.modifier);
                APPLIED.remove(playerId);
            }
            return;
        }

        // The same amount is already applied, so the attribute is left alone.
        if (applied != null && Math.abs(applied.amount - desiredAmount) <= EPSILON) {
            return;
        }

        // The old modifier must be removed before the new one is added, because both are built
        // with the same fixed key.
        if (applied != null) {
            safeRemove(speedAttribute, applied.modifier);
            APPLIED.remove(playerId);
        }

        AttributeModifier modifier = MODIFIER_FACTORY.create(desiredAmount);
        if (modifier == null) {
            return;
        }

        // If the attribute rejects the modifier, nothing is recorded, and the next tick tries
        // again.
        try {
            speedAttribute.addTransientModifier(modifier);
            APPLIED.put(playerId, new AppliedModifier(modifier, desiredAmount));
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Spectators, riders and elytra fliers never get the boost.
     */
    private static boolean shouldBoost(ServerPlayer player) {
        if (player.isSpectator() || player.isPassenger() || player.isFallFlying()) {
            return false;
        }

        Level level = player.level();
        BlockPos feetPos = player.blockPosition();

        // On the ground, both the block at the player's feet and the block beneath it count as a
        // boost source.
        if (player.onGround()) {
            return PathSpeedConfig.isBoostBlock(level.getBlockState(feetPos))
                    || PathSpeedConfig.isBoostBlock(level.getBlockState(feetPos.below()));
        }

        if (!PathSpeedConfig.isBoostWhileAirborne()) {
            return false;
        }
        if (PathSpeedConfig.isAirborneBoostRequiresSprint() && !player.isSprinting()) {
            return false;
        }

        // Scans downward from the feet through reach blocks. A reach of 2 checks the feet
        // position, one block below and two blocks below; a negative reach checks nothing and
        // returns false.
        int reach = PathSpeedConfig.getAirborneBoostReach();
        for (int dy = 0; dy <= reach; dy++) {
            if (PathSpeedConfig.isBoostBlock(level.getBlockState(feetPos.below(dy)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removal failures are swallowed so that one bad modifier cannot abort the tick.
     */
    private static void safeRemove(AttributeInstance attributeInstance, AttributeModifier modifier) {
        try {
            attributeInstance.removeModifier(modifier);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Pairs the added modifier with the amount it was built from, so tick can compare amounts
     * without reading them back from the modifier.
     */
    private static final class AppliedModifier {
        private final AttributeModifier modifier;
        private final double amount;

        private AppliedModifier(AttributeModifier modifier, double amount) {
            this.modifier = modifier;
            this.amount = amount;
        }
    }

    private static final class ModifierFactory {
        private final Constructor<AttributeModifier> constructor;
        private final Object key;
        private final boolean legacy;
        private final AttributeModifier.Operation operation;

        private ModifierFactory(Constructor<AttributeModifier> constructor, Object key, boolean legacy, AttributeModifier.Operation operation) {
            this.constructor = constructor;
            this.key = key;
            this.legacy = legacy;
            this.operation = operation;
        }

        /**
         * Prefers the constructor that takes a UUID and a name. Otherwise it uses the
         * three-argument form, whose first parameter is a key object built by createModernKey. If
         * any piece is missing, it returns null.
         */
        private static ModifierFactory create() {
            AttributeModifier.Operation operation = resolveMultiplyTotalOperation();
            if (operation == null) {
                return null;
            }

            Constructor<AttributeModifier> legacyCtor = findLegacyConstructor();
            if (legacyCtor != null) {
                // A fixed UUID keeps the legacy modifier's identity the same across ticks and
                // restarts.
                UUID legacyId = UUID.fromString("3f761e86-6497-4c8f-84d1-4f4ed4e00b57");
                return new ModifierFactory(legacyCtor, legacyId, true, operation);
            }

            Constructor<AttributeModifier> modernCtor = findModernConstructor();
            if (modernCtor == null) {
                return null;
            }

            Object modernKey = createModernKey(modernCtor.getParameterTypes()[0]);
            if (modernKey == null) {
                return null;
            }

            return new ModifierFactory(modernCtor, modernKey, false, operation);
        }

        /**
         * Passes arguments that match whichever constructor was found. Reflection failures return
         * null, which tick treats as no boost for that tick.
         */
        private AttributeModifier create(double amount) {
            try {
                if (legacy) {
                    return constructor.newInstance(key, MODIFIER_ID, amount, operation);
                }
                return constructor.newInstance(key, amount, operation);
            } catch (ReflectiveOperationException ignored) {
                return null;
            }
        }

        private static Constructor<AttributeModifier> findLegacyConstructor() {
            try {
                return AttributeModifier.class.getConstructor(
                        UUID.class,
                        String.class,
                        double.class,
                        AttributeModifier.Operation.class
                );
            } catch (NoSuchMethodException ignored) {
                return null;
            }
        }

        @SuppressWarnings("unchecked")
        private static Constructor<AttributeModifier> findModernConstructor() {
            // Takes the first public constructor whose second parameter is double and third is
            // Operation; the first parameter type is left open and becomes the key class.
            for (Constructor<?> ctor : AttributeModifier.class.getConstructors()) {
                Class<?>[] params = ctor.getParameterTypes();
                if (params.length != 3) {
                    continue;
                }
                if (params[1] != double.class) {
                    continue;
                }
                if (params[2] != AttributeModifier.Operation.class) {
                    continue;
                }
                return (Constructor<AttributeModifier>) ctor;
            }
            return null;
        }

        /**
         * Tries a public and then a private two-string constructor with the namespace and path,
         * then the same two steps with a single string holding the joined id. It returns null only
         * if all four attempts fail.
         */
        private static Object createModernKey(Class<?> keyClass) {
            try {
                Constructor<?> ctor = keyClass.getConstructor(String.class, String.class);
                return ctor.newInstance(MOD_NAMESPACE, MODIFIER_PATH);
            } catch (ReflectiveOperationException ignored) {
                try {
                    Constructor<?> ctor = keyClass.getDeclaredConstructor(String.class, String.class);
                    ctor.setAccessible(true);
                    return ctor.newInstance(MOD_NAMESPACE, MODIFIER_PATH);
                } catch (ReflectiveOperationException ignoredInner) {
                }
            }

            try {
                Constructor<?> ctor = keyClass.getConstructor(String.class);
                return ctor.newInstance(MODIFIER_ID);
            } catch (ReflectiveOperationException ignored) {
                try {
                    Constructor<?> ctor = keyClass.getDeclaredConstructor(String.class);
                    ctor.setAccessible(true);
                    return ctor.newInstance(MODIFIER_ID);
                } catch (ReflectiveOperationException ignoredInner) {
                    return null;
                }
            }
        }

        /**
         * Returns the last declared Operation constant, or null if the enum has no constants.
         */
        private static AttributeModifier.Operation resolveMultiplyTotalOperation() {
            AttributeModifier.Operation[] values = AttributeModifier.Operation.values();
            return values.length == 0 ? null : values[values.length - 1];
        }
    }
}
