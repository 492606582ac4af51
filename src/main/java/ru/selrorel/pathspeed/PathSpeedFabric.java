package ru.selrorel.pathspeed;

import com.mojang.logging.LogUtils;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import org.slf4j.Logger;

/**
 * Fabric entry point: loads the config at startup, registers the player tick at the end of each
 * server tick and logs initialization.
 */
public final class PathSpeedFabric implements ModInitializer {
    public static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitialize() {
        PathSpeedConfig.ensureLoaded();
        // Fabric has no player tick event, so every online player is handled after each server tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> server.getPlayerList().getPlayers().forEach(PathSpeedFabricHandler::tick));
        LOGGER.info("{} initialized on Fabric", PathSpeedCommon.MOD_NAME);
    }
}
