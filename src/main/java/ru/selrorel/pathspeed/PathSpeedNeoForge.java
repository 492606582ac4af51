/*
 * NeoForge entry point. It points the configuration at the loader's config folder, registers the
 * per-tick speed handler on the game event bus, and logs that the mod has started.
 */
package ru.selrorel.pathspeed;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

import ru.selrorel.pathspeed.event.NeoForgePathSpeedHandler;

@Mod(PathSpeedCommon.MOD_ID)
public class PathSpeedNeoForge {

    public static final Logger LOGGER = LogUtils.getLogger();

    public PathSpeedNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        PathSpeedConfig.setConfigDirectory(FMLPaths.CONFIGDIR.get());
        NeoForge.EVENT_BUS.register(new NeoForgePathSpeedHandler());
        LOGGER.info("{} initialized", PathSpeedCommon.MOD_NAME);
    }
}
