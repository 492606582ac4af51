/*
 * Keeps one speed modifier per player in step with the blocks around them, on the server at the
 * end of each player tick. onPlayerTick filters events, applyOrClearSpeed asks shouldBoost and
 * PathSpeedConfig for the wanted amount, then adds, replaces or removes the modifier keyed by
 * MODIFIER_UUID.
 */
package ru.selrorel.pathspeed.event;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import ru.selrorel.pathspeed.PathSpeedConfig;

public final class ForgePathSpeedHandler {

    /**
     * Fixed so each tick finds and replaces the modifier added earlier instead of stacking new
     * ones.
     */
    private static final UUID MODIFIER_UUID = UUID.fromString("3f761e86-6497-4c8f-84d1-4f4ed4e00b57");

    private static final String MODIFIER_NAME = "pathspeed.path_bonus";
    private static final double EPSILON = 1.0E-7D;

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on the server is handled, so the modifier changes once per tick.
        if (event.phase != TickEvent.Phase.END || event.side.isClient()) {
            return;
        }
        if (event.player instanceof ServerPlayer serverPlayer) {
            applyOrClearSpeed(serverPlayer);
        }
    }

    private static void applyOrClearSpeed(ServerPlayer player) {
        AttributeInstance speedAttribute = player.m_21051_(Attributes.f_22279_);
        if (speedAttribute == null) {
            return;
        }

        double desiredAmount = 0.0D;
        if (shouldBoost(player)) {
            double multiplier = PathSpeedConfig.getSpeedMultiplier();
            // A multiplier of 1.3 gives 0.3, which MULTIPLY_TOTAL applies as a factor of 1.3;
            // values at or below 1 keep the amount at 0, which removes the modifier.
            if (multiplier > 1.0D) {
                desiredAmount = multiplier - 1.0D;
            }
        }

        AttributeModifier existing = speedAttribute.m_22111_(MODIFIER_UUID);
        if (desiredAmount <= 0.0D) {
            if (existing != null) {
                speedAttribute.m_22120_(MODIFIER_UUID);
            }
            return;
        }

        if (existing != null) {
            // An unchanged amount keeps the modifier, avoiding removal and re-adding every tick.
            if (Math.abs(existing.m_22218_() - desiredAmount) <= EPSILON) {
                return;
            }
            // Removed first so the same UUID is never present twice.
            speedAttribute.m_22120_(MODIFIER_UUID);
        }

        speedAttribute.m_22118_(new AttributeModifier(
                MODIFIER_UUID,
                MODIFIER_NAME,
                desiredAmount,
                AttributeModifier.Operation.MULTIPLY_TOTAL
        ));
    }

    private static boolean shouldBoost(ServerPlayer player) {
        if (player.m_5833_() || player.m_20159_() || player.m_21255_()) {
            return false;
        }

        Level level = player.m_9236_();
        BlockPos feetPos = player.m_20183_();
        // When m_20096_ holds, the block at feetPos or the one from m_7495_ can grant the boost.
        if (player.m_20096_()) {
            return PathSpeedConfig.isBoostBlock(level.m_8055_(feetPos))
                    || PathSpeedConfig.isBoostBlock(level.m_8055_(feetPos.m_7495_()));
        }

        if (!PathSpeedConfig.isBoostWhileAirborne()) {
            return false;
        }

        if (PathSpeedConfig.isAirborneBoostRequiresSprint() && !player.m_20142_()) {
            return false;
        }

        int reach = PathSpeedConfig.getAirborneBoostReach();
        // dy runs from 0 to reach inclusive, so a reach of 2 tests three positions; a negative
        // reach tests none.
        for (int dy = 0; dy <= reach; dy++) {
            if (PathSpeedConfig.isBoostBlock(level.m_8055_(feetPos.m_6625_(dy)))) {
                return true;
            }
        }
        return false;
    }
}
