/*
 * Starts each loader's entry class as that loader would, then fires that loader's own events and
 * checks movement speed after each. Forge and Fabric read the global file written by
 * useGlobalConfig. NeoForge reads a per-world file found through the server's world path when
 * ServerStartingEvent is posted. Nothing else registers the mod here, so each test relies on its
 * constructor or onInitialize to hook into the matching bus or event.
 */
package ru.selrorel.pathspeed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.selrorel.pathspeed.Fixtures.playerAbove;
import static ru.selrorel.pathspeed.Fixtures.speed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each loader's start, then its own tick events, as the host fires them.
 */
class LoaderStartTest {

    @Test
    void forgeBoostsAServerPlayerAtTheEndOfItsTickOnly(@TempDir Path config) throws IOException {
        Fixtures.useGlobalConfig(config, "");
        new PathSpeedForge();
        ServerPlayer player = playerAbove("minecraft:dirt_path", 0);

        // Both the start phase and the client side are expected to be ignored, so neither post
        // moves the speed off the 0.1 base.
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, LogicalSide.SERVER, player));
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, LogicalSide.CLIENT, player));
        assertEquals(0.1D, speed(player), 1.0E-9D);

        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, LogicalSide.SERVER, player));
        assertEquals(0.15D, speed(player), 1.0E-9D);

        // Only 0,64,0 holds a block, so x 10.5 leaves the player over nothing and the next tick
        // must drop the boost.
        player.setPos(10.5D, 65.0D, 0.5D);
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, LogicalSide.SERVER, player));
        assertEquals(0.1D, speed(player), 1.0E-9D);
    }

    @Test
    void neoForgeAppliesTheStartingWorldsMultiplierAndReplacesItWhenChanged(@TempDir Path game) throws IOException {
        Path worldConfig = Files.createDirectories(game.resolve("world/serverconfig"));
        Files.writeString(worldConfig.resolve(Fixtures.CONFIG_FILE), "speedMultiplier=2.0\n");
        // No global config is written. The multiplier comes from the world file once the server
        // starts.
        new PathSpeedNeoForge(BusBuilder.builder().build(), new ModContainer());
        MinecraftServer server = new MinecraftServer(game.resolve("world"));
        ServerPlayer player = playerAbove("minecraft:dirt_path", 0);

        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        // Multiplier 2.0 is a modifier amount of 1.0, so 0.1 * 2 = 0.2.
        assertEquals(0.2D, speed(player), 1.0E-9D);

        Files.writeString(worldConfig.resolve(Fixtures.CONFIG_FILE), "speedMultiplier=3.0\n");
        // Posting the start again rereads the world file. 0.3 rather than 0.1 * 2 * 3 = 0.6 shows
        // the new modifier replaced the old one instead of stacking on it.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        assertEquals(0.3D, speed(player), 1.0E-9D);
    }

    @Test
    void fabricTicksEveryOnlinePlayerAfterEachServerTick(@TempDir Path game) throws IOException {
        Fixtures.useGlobalConfig(game, "");
        new PathSpeedFabric().onInitialize();
        MinecraftServer server = new MinecraftServer(game.resolve("world"));
        ServerPlayer onPath = playerAbove("minecraft:dirt_path", 0);
        ServerPlayer onStone = playerAbove("minecraft:stone", 0);
        // getPlayers() returns the live list, so adding to it puts both players online for the
        // server tick.
        server.getPlayerList().getPlayers().add(onPath);
        server.getPlayerList().getPlayers().add(onStone);

        // One end-of-tick call reaches every listed player. dirt_path is boosted, and stone is not
        // in the default list.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        assertEquals(0.15D, speed(onPath), 1.0E-9D);
        assertEquals(0.1D, speed(onStone), 1.0E-9D);

        onPath.setPos(10.5D, 65.0D, 0.5D);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        assertEquals(0.1D, speed(onPath), 1.0E-9D);
    }
}
