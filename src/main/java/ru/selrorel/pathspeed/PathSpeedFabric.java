package ru.selrorel.pathspeed;

import com.mojang.logging.LogUtils;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;

/**
 * Fabric entry point: loads the config at startup and logs initialization.
 */
public final class PathSpeedFabric implements ModInitializer {
    public static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitialize() {
        PathSpeedConfig.ensureLoaded();
        LOGGER.info("{} initialized on Fabric", "PathSpeed");
    }
}
