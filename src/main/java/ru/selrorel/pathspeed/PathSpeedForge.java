/*
 * Forge entry point: it loads the configuration before registering one ForgePathSpeedHandler on
 * the Forge event bus, so the handler's first ticks read loaded settings, then logs startup.
 */
package ru.selrorel.pathspeed;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

import ru.selrorel.pathspeed.event.ForgePathSpeedHandler;

@Mod(PathSpeedCommon.MOD_ID)
public class PathSpeedForge {

    public static final Logger LOGGER = LogUtils.getLogger();

    public PathSpeedForge() {
        PathSpeedConfig.ensureLoaded();
        MinecraftForge.EVENT_BUS.register(new ForgePathSpeedHandler());
        LOGGER.info("{} initialized", PathSpeedCommon.MOD_NAME);
    }
}
