/*
 * Applies the path speed bonus on NeoForge through direct API calls. After each server player's
 * tick, it computes the wanted bonus from the player's state and the blocks beneath, then adds,
 * updates or removes one transient modifier, keyed by a fixed id, on the movement-speed attribute.
 * At server start, it reloads the configuration from the world's root folder.
 */
package ru.selrorel.pathspeed.event;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import ru.selrorel.pathspeed.PathSpeedConfig;

public final class NeoForgePathSpeedHandler {

    /**
     * This one key is used to add, look up and remove the modifier. It has the same text as the id
     * PathSpeedHandler treats as its own, so both code paths recognise the same modifier.
     */
    private static final Identifier MODIFIER_ID = Identifier.parse("pathspeed:path_bonus");
    private static final double EPSILON = 1.0E-7;

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // Players that are not ServerPlayer instances are skipped, so only the server-side
        // attribute is ever changed.
        if (event.getEntity() instanceof ServerPlayer player) {
            applyOrClearSpeed(player);
        }
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        PathSpeedConfig.reloadForServer(event.getServer().getWorldPath(LevelResource.ROOT));
    }

    private static void applyOrClearSpeed(ServerPlayer player) {
        AttributeInstance speedAttribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttribute == null) {
            return;
        }

        double desiredAmount = 0.0;
        if (shouldBoost(player)) {
            double multiplier = PathSpeedConfig.getSpeedMultiplier();
            if (multiplier > 1.0) {
                desiredAmount = multiplier - 1.0;
            }
        }

        // Looking up by id means at most one modifier of this kind is seen. If its amount matches
        // within EPSILON it is kept; otherwise it is removed first, so the id is free when the
        // replacement is added.
        AttributeModifier existing = speedAttribute.getModifier(MODIFIER_ID);
        if (desiredAmount <= 0.0) {
            if (existing != null) {
                speedAttribute.removeModifier(MODIFIER_ID);
            }
            return;
        }

        if (existing != null) {
            if (Math.abs(existing.amount() - desiredAmount) <= EPSILON) {
                return;
            }
            speedAttribute.removeModifier(MODIFIER_ID);
        }

        speedAttribute.addTransientModifier(new AttributeModifier(
                MODIFIER_ID,
                desiredAmount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        ));
    }

    private static boolean shouldBoost(ServerPlayer player) {
        if (player.isSpectator() || player.isPassenger() || player.isFallFlying()) {
            return false;
        }

        Level level = player.level();
        BlockPos feetPos = player.blockPosition();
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

        // This is the same airborne scan as the shared handler: reach 2 checks the feet block and
        // the two blocks below it.
        int reach = PathSpeedConfig.getAirborneBoostReach();
        for (int dy = 0; dy <= reach; dy++) {
            if (PathSpeedConfig.isBoostBlock(level.getBlockState(feetPos.below(dy)))) {
                return true;
            }
        }
        return false;
    }

}
