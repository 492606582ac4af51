/*
 * Drives the same boost rules through four entry points and checks that each gives the same speed.
 * The Forge and NeoForge handlers get a server-side end-of-tick event, and the Fabric and
 * reflective handlers are static tick methods. Each case writes a global config, builds a player
 * over one block at 0,64,0, runs one tick and reads movement speed. 0.1 is the unboosted base, and
 * 0.15 is that base times the default multiplier 1.5.
 */
package ru.selrorel.pathspeed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.selrorel.pathspeed.Fixtures.playerAbove;
import static ru.selrorel.pathspeed.Fixtures.speed;
import static ru.selrorel.pathspeed.Fixtures.useGlobalConfig;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import ru.selrorel.pathspeed.event.ForgePathSpeedHandler;
import ru.selrorel.pathspeed.event.NeoForgePathSpeedHandler;

/**
 * When a player is boosted, checked against each handler's own copy of the rules.
 */
class BoostRulesTest {

    /**
     * JUnit gives each test invocation its own new temporary directory, so every case writes its
     * config file from nothing.
     */
    @TempDir
    Path config;

    /**
     * JUnit calls this once per parameterized test, so these two handler instances are new for
     * each test method. Forge events are built with Phase.END and LogicalSide.SERVER because other
     * phases and sides are expected to change nothing.
     */
    static Stream<Arguments> handlers() {
        ForgePathSpeedHandler forge = new ForgePathSpeedHandler();
        NeoForgePathSpeedHandler neoForge = new NeoForgePathSpeedHandler();
        return Stream.of(
                Arguments.of("Forge", (Consumer<ServerPlayer>) player -> forge.onPlayerTick(
                        new TickEvent.PlayerTickEvent(TickEvent.Phase.END, LogicalSide.SERVER, player))),
                Arguments.of("NeoForge", (Consumer<ServerPlayer>) player -> neoForge.onPlayerTick(new PlayerTickEvent.Post(player))),
                Arguments.of("Fabric", (Consumer<ServerPlayer>) PathSpeedFabricHandler::tick),
                Arguments.of("reflective", (Consumer<ServerPlayer>) PathSpeedHandler::tick));
    }

    /**
     * Ticks first and reads after, so the value includes what the tick added or removed: with one
     * total-multiply modifier of amount m it is 0.1 * (1 + m).
     */
    private static double speedAfterTick(Consumer<ServerPlayer> tick, ServerPlayer player) {
        tick.accept(player);
        return speed(player);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("handlers")
    void onTheGroundTheFeetBlockAndTheOneBelowCount(String loader, Consumer<ServerPlayer> tick) throws IOException {
        // Listing only stone replaces the default list, so dirt_path stops boosting further down.
        useGlobalConfig(config, "boostBlocks=stone\n");
        assertEquals(0.15D, speedAfterTick(tick, playerAbove("minecraft:stone", 0)), 1.0E-9D);
        // A bare "stone" parses into the minecraft namespace, so it matches like
        // "minecraft:stone".
        ServerPlayer inside = playerAbove("stone", 0);
        // y 64.9375 floors to 64, the stone block itself, so the block the feet are in counts as
        // well as the one below.
        inside.setPos(0.5D, 64.9375D, 0.5D);
        assertEquals(0.15D, speedAfterTick(tick, inside), 1.0E-9D);
        assertEquals(0.1D, speedAfterTick(tick, playerAbove("minecraft:dirt_path", 0)), 1.0E-9D);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("handlers")
    void airborneReachIsInclusive(String loader, Consumer<ServerPlayer> tick) throws IOException {
        // Only reach is set, so airborne boosting keeps its default, on.
        useGlobalConfig(config, "airborneBoostReach=2\n");
        // With the feet at y 66 the block at 64 is two below the feet block, within reach 2. At
        // height 2 it is three below and gives no boost.
        assertEquals(0.15D, speedAfterTick(tick, playerAbove("minecraft:dirt_path", 1)), 1.0E-9D);
        assertEquals(0.1D, speedAfterTick(tick, playerAbove("minecraft:dirt_path", 2)), 1.0E-9D);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("handlers")
    void airborneBoostCanRequireSprintOrBeTurnedOff(String loader, Consumer<ServerPlayer> tick) throws IOException {
        useGlobalConfig(config, "airborneBoostRequiresSprint=true\n");
        ServerPlayer player = playerAbove("minecraft:dirt_path", 1);
        // One block up and not sprinting, so the sprint rule holds the speed at 0.1. The same
        // player is ticked again once sprinting.
        assertEquals(0.1D, speedAfterTick(tick, player), 1.0E-9D);
        player.setSprinting(true);
        assertEquals(0.15D, speedAfterTick(tick, player), 1.0E-9D);

        // Rewriting the file drops the sprint key back to its default false, so the 0.1 below
        // comes from airborne boosting being off.
        useGlobalConfig(config, "boostWhileAirborne=false\n");
        assertEquals(0.1D, speedAfterTick(tick, playerAbove("minecraft:dirt_path", 1)), 1.0E-9D);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("handlers")
    void spectatorsPassengersAndFallFlyersAreNeverBoosted(String loader, Consumer<ServerPlayer> tick) throws IOException {
        // An empty config means all defaults, under which standing on dirt_path is boosted.
        useGlobalConfig(config, "");
        Level level = playerAbove("minecraft:dirt_path", 0).level();
        // Each anonymous player sets one state to true, and Player otherwise returns false for all
        // three, so each case tests one exclusion alone.
        for (ServerPlayer player : new ServerPlayer[] {
                new ServerPlayer(level) {
                    @Override
                    public boolean isSpectator() {
                        return true;
                    }
                },
                new ServerPlayer(level) {
                    @Override
                    public boolean isPassenger() {
                        return true;
                    }
                },
                new ServerPlayer(level) {
                    @Override
                    public boolean isFallFlying() {
                        return true;
                    }
                }}) {
            // Same spot and ground state as a boosted player at height 0, so only the overridden
            // state keeps the speed at 0.1.
            player.setPos(0.5D, 65.0D, 0.5D);
            player.setOnGround(true);
            assertEquals(0.1D, speedAfterTick(tick, player), 1.0E-9D);
        }
    }
}
