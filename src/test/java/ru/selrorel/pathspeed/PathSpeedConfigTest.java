/*
 * Exercises PathSpeedConfig, which reads a global file in the config directory, optionally
 * overlaid by one under the world's serverconfig folder. The files are read on each
 * reloadForServer call and the settings are exposed through static getters. The tests pin down
 * five behaviours: a missing file is seeded with five default keys, and missing keys are written
 * back. Bad values fall back to defaults, and numbers clamp to 1.0–5.0 for the multiplier and 0–16
 * for reach. A failed read keeps the last good settings.
 */
package ru.selrorel.pathspeed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.selrorel.pathspeed.Fixtures.useGlobalConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How the global and per-world files are read, seeded, completed and checked.
 */
class PathSpeedConfigTest {

    @Test
    void seedsANewGlobalFileWithDefaultsAndWritesMissingKeysBack(@TempDir Path config) throws IOException {
        // This directory does not exist yet, so the reload has to create it as well as the file.
        Path fresh = config.resolve("fresh");
        PathSpeedConfig.setConfigDirectory(fresh);
        PathSpeedConfig.reloadForServer(null);
        Properties seeded = read(fresh.resolve(Fixtures.CONFIG_FILE));
        assertEquals("1.5", seeded.getProperty("speedMultiplier"));
        assertEquals("minecraft:dirt_path", seeded.getProperty("boostBlocks"));
        assertEquals("true", seeded.getProperty("boostWhileAirborne"));
        assertEquals("4", seeded.getProperty("airborneBoostReach"));
        assertEquals("false", seeded.getProperty("airborneBoostRequiresSprint"));

        // The file holds one key. After the reload all five are present and the given value is
        // kept.
        useGlobalConfig(config, "speedMultiplier=2.5\n");
        Properties completed = read(config.resolve(Fixtures.CONFIG_FILE));
        assertEquals("2.5", completed.getProperty("speedMultiplier"));
        assertEquals(5, completed.size());
        assertEquals(2.5D, PathSpeedConfig.getSpeedMultiplier());
    }

    @Test
    void invalidOutOfRangeAndBlankValuesFallBackOrClamp(@TempDir Path config) throws IOException {
        // Text where a number belongs, a boolean that is neither true nor false, and a list of
        // only blanks all fall back to the defaults.
        useGlobalConfig(config, "speedMultiplier=fast\nairborneBoostReach=x\nboostWhileAirborne=yes\nboostBlocks=,, ,\n");
        assertEquals(1.5D, PathSpeedConfig.getSpeedMultiplier());
        assertEquals(4, PathSpeedConfig.getAirborneBoostReach());
        assertTrue(PathSpeedConfig.isBoostWhileAirborne());
        assertEquals(Set.of("minecraft:dirt_path"), PathSpeedConfig.getBoostBlockIds());

        // NaN parses as a double yet still falls back, and 20 clamps to 16. Properties keeps the
        // trailing space of " FALSE ", so the value is matched trimmed and regardless of case.
        useGlobalConfig(config, "speedMultiplier=NaN\nairborneBoostReach=20\nboostWhileAirborne= FALSE \nairborneBoostRequiresSprint=\n");
        assertEquals(1.5D, PathSpeedConfig.getSpeedMultiplier());
        assertEquals(16, PathSpeedConfig.getAirborneBoostReach());
        assertFalse(PathSpeedConfig.isBoostWhileAirborne());
        assertFalse(PathSpeedConfig.isAirborneBoostRequiresSprint());

        // 9 clamps down to 5.0 and -3 up to 0. An empty block list means the default list.
        useGlobalConfig(config, "speedMultiplier=9\nairborneBoostReach=-3\nboostBlocks=\n");
        assertEquals(5.0D, PathSpeedConfig.getSpeedMultiplier());
        assertEquals(0, PathSpeedConfig.getAirborneBoostReach());
        assertEquals(Set.of("minecraft:dirt_path"), PathSpeedConfig.getBoostBlockIds());

        // 0.5 is below the floor, so it clamps up to 1.0.
        useGlobalConfig(config, "speedMultiplier=0.5\n");
        assertEquals(1.0D, PathSpeedConfig.getSpeedMultiplier());
    }

    @Test
    void normalisesBlockIdsKeepingOrder(@TempDir Path config) throws IOException {
        // Entries are trimmed and lowercased, a bare name gets the minecraft namespace and empty
        // entries are dropped. Copying to a List checks that the set keeps input order.
        useGlobalConfig(config, "boostBlocks= Dirt_Path, mymod:foo ,,\n");
        assertEquals(List.of("minecraft:dirt_path", "mymod:foo"), List.copyOf(PathSpeedConfig.getBoostBlockIds()));
    }

    @Test
    void worldFileOverridesKeyByKeyIgnoringBlankValues(@TempDir Path game) throws IOException {
        Path config = Files.createDirectories(game.resolve("config"));
        Path worldConfig = Files.createDirectories(game.resolve("world/serverconfig"));
        // A blank value in the world file is treated as absent.
        Files.writeString(worldConfig.resolve(Fixtures.CONFIG_FILE), "speedMultiplier=3\nairborneBoostReach=\n");
        useGlobalConfig(config, "speedMultiplier=2\nairborneBoostReach=8\n");

        // The world file is laid over the global one: 3 replaces 2, and the blank reach leaves 8.
        PathSpeedConfig.reloadForServer(game.resolve("world"));
        assertEquals(3.0D, PathSpeedConfig.getSpeedMultiplier());
        assertEquals(8, PathSpeedConfig.getAirborneBoostReach());
        // The world's value is never written into the global file.
        assertEquals("2", read(config.resolve(Fixtures.CONFIG_FILE)).getProperty("speedMultiplier"));
    }

    @Test
    void anUnreadableGlobalFileOnAReReadKeepsTheCurrentSettings(@TempDir Path config) throws IOException {
        useGlobalConfig(config, "speedMultiplier=2\n");
        Path broken = config.resolve("broken");
        // A directory where the file should be makes reading it fail.
        Files.createDirectories(broken.resolve(Fixtures.CONFIG_FILE));

        PathSpeedConfig.setConfigDirectory(broken);
        PathSpeedConfig.reloadForServer(null);
        // Still 2.0 from the previous load, not the 1.5 default.
        assertEquals(2.0D, PathSpeedConfig.getSpeedMultiplier());
    }

    private static Properties read(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        }
        return properties;
    }
}
