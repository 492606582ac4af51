/*
 * Holds the server-side speed settings, read from a properties file and served by the getters and
 * by isBoostBlock. The first read goes through current(), which loads lazily; reloadForServer
 * re-reads with an optional per-world override directory. loadAndApply creates or completes the
 * global file with defaults, layers non-blank per-world values over it, then parses and
 * range-limits each key. The result is published as one Settings record through a volatile field,
 * so readers get either the old or the new snapshot. isBoostBlock turns a block state into a
 * namespaced id, using a block registry found by reflection and cached, with a text fallback.
 */
package ru.selrorel.pathspeed;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

public final class PathSpeedConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The same name is used for the global file and for the per-world file under serverconfig, so
     * one file name serves both layers.
     */
    private static final String CONFIG_FILE_NAME = PathSpeedCommon.MOD_ID + "-server.properties";
    private static final String WORLD_CONFIG_SUBDIR = "serverconfig";
    /**
     * Relative to the process working directory; used when setConfigDirectory was never called or
     * was given null.
     */
    private static final Path FALLBACK_CONFIG_DIR = Paths.get("config");
    private static final String SPEED_KEY = "speedMultiplier";
    private static final String BOOST_BLOCKS_KEY = "boostBlocks";
    private static final String AIRBORNE_KEY = "boostWhileAirborne";
    private static final String AIRBORNE_REACH_KEY = "airborneBoostReach";
    private static final String AIRBORNE_SPRINT_KEY = "airborneBoostRequiresSprint";
    private static final double DEFAULT_SPEED_MULTIPLIER = 1.5D;
    /**
     * clamp pulls a parsed multiplier outside 1.0..5.0 to the nearest bound: 7.2 becomes 5.0, and
     * 0.5 becomes 1.0.
     */
    private static final double MIN_SPEED_MULTIPLIER = 1.0D;
    private static final double MAX_SPEED_MULTIPLIER = 5.0D;
    private static final String DEFAULT_BOOST_BLOCKS = "minecraft:dirt_path";
    private static final boolean DEFAULT_BOOST_WHILE_AIRBORNE = true;
    private static final int DEFAULT_AIRBORNE_BOOST_REACH = 4;
    private static final int MIN_AIRBORNE_BOOST_REACH = 0;
    private static final int MAX_AIRBORNE_BOOST_REACH = 16;
    private static final boolean DEFAULT_AIRBORNE_BOOST_REQUIRES_SPRINT = false;
    /**
     * Insertion-ordered map from key to default text; it seeds a new global file and fills keys
     * missing from an existing one, and its order is how KNOWN_KEYS is listed in unknown-key
     * warnings.
     */
    private static final Map<String, String> DEFAULTS = createDefaults();
    /**
     * Must be declared after DEFAULTS: static initializers run top to bottom, so reading DEFAULTS
     * any earlier would hit null.
     */
    private static final Set<String> KNOWN_KEYS = DEFAULTS.keySet();
    /**
     * Snapshot served before any successful load, and installed when the global file can't be read
     * on first load.
     */
    private static final Settings DEFAULT_SETTINGS = new Settings(
        DEFAULT_SPEED_MULTIPLIER,
        Collections.singleton(DEFAULT_BOOST_BLOCKS),
        DEFAULT_BOOST_WHILE_AIRBORNE,
        DEFAULT_AIRBORNE_BOOST_REACH,
        DEFAULT_AIRBORNE_BOOST_REQUIRES_SPRINT
    );

    /**
     * Set only after a successful load; while it is false, every settings read retries loading
     * through ensureLoaded.
     */
    private static volatile boolean loaded;
    /**
     * Read afresh on each load, so a change applies at the next ensureLoaded or reloadForServer.
     */
    private static volatile Path configDirectory;
    /**
     * Null means no per-world layer; reloadForServer sets it, and later loads keep using it,
     * including loads started by ensureLoaded.
     */
    private static volatile Path worldConfigDirectory;
    /**
     * Replaced as a whole record, so a reader gets all five values from one load rather than a mix
     * of two.
     */
    private static volatile Settings settings = DEFAULT_SETTINGS;
    /**
     * Reflection caches, filled lazily by resolveBlockRegistry and
     * resolveBlockRegistryGetKeyMethod under the class lock.
     */
    private static volatile Object blockRegistry;
    private static volatile Method blockRegistryGetKeyMethod;

    private PathSpeedConfig() {
    }

    /**
     * Not synchronized and does not reload; the new directory takes effect the next time the
     * config is read.
     */
    public static void setConfigDirectory(final Path directory) {
        configDirectory = directory;
    }

    /**
     * Like the other getters, goes through current(), so the first call may read files from disk.
     */
    public static double getSpeedMultiplier() {
        return current().speedMultiplier();
    }

    /** Block ids that count as a boost surface. */
    public static Set<String> getBoostBlockIds() {
        return current().boostBlockIds();
    }

    /** Whether the speed boost applies while airborne. */
    public static boolean isBoostWhileAirborne() {
        return current().boostWhileAirborne();
    }

    /** Airborne boost reach, clamped to 0..16. */
    public static int getAirborneBoostReach() {
        return current().airborneBoostReach();
    }

    public static boolean isAirborneBoostRequiresSprint() {
        return current().airborneBoostRequiresSprint();
    }

    /**
     * Matches by namespaced id first. The second check keeps plain dirt paths boosting when no id
     * can be resolved, but only while minecraft:dirt_path is in the configured set.
     */
    public static boolean isBoostBlock(final BlockState state) {
        Settings active = current();
        // Null when neither the registry lookup nor the text fallback produces an id.
        String blockId = resolveBlockId(state);
        if (blockId != null && active.boostBlockIds().contains(blockId)) {
            return true;
        }
        if (active.boostBlockIds().contains(DEFAULT_BOOST_BLOCKS) && state.is(Blocks.DIRT_PATH)) {
            return true;
        }
        return false;
    }

    /**
     * Lock-free fast path: the volatile flag is checked first, and ensureLoaded rechecks it under
     * the lock so concurrent first callers load only once.
     */
    private static Settings current() {
        if (!loaded) {
            ensureLoaded();
        }
        return settings;
    }

    public static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        // On failure loaded stays false, so the next read retries instead of keeping defaults for
        // good.
        if (loadAndApply()) {
            loaded = true;
        }
    }

    /**
     * Re-reads the config. A per-world {@code serverconfig/} file wins key-by-key (only keys that are
     * actually set override the global value); keys missing from it fall back to the global file (which is
     * seeded with defaults on first run). Pass null to use the global file only.
     */
    public static synchronized void reloadForServer(final Path worldDirectory) {
        // Resolves to the world's serverconfig directory; the file is looked up there at load time
        // and may be absent. Unlike ensureLoaded, this always re-reads, even when already loaded.
        worldConfigDirectory = worldDirectory == null ? null : worldDirectory.resolve(WORLD_CONFIG_SUBDIR).normalize();
        if (loadAndApply()) {
            loaded = true;
        }
    }

    /** The global config file ({@code pathspeed-server.properties} in the config directory). */
    private static Path globalConfigFile() {
        Path dir = configDirectory;
        return (dir != null ? dir : FALLBACK_CONFIG_DIR).resolve(CONFIG_FILE_NAME);
    }

    /**
     * Loads the global config, layers the per-world override (keys that are set) on top, applies. Returns
     * true on success — the caller sets {@code loaded} then (a config that couldn't be read on first load
     * leaves {@code loaded} false so the next reload retries). Keeps current settings if the global file is
     * unreadable on a re-read; falls back to defaults if it's unreadable on first load.
     */
    private static boolean loadAndApply() {
        Path globalFile = globalConfigFile();
        Path worldDir = worldConfigDirectory;
        Path worldFile = worldDir != null ? worldDir.resolve(CONFIG_FILE_NAME) : null;

        Properties global = new Properties();
        try {
            Path parent = globalFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // A first run writes the full default set, so the read below finds a file whenever
            // that write succeeds.
            if (Files.notExists(globalFile)) {
                writeProperties(globalFile, defaultProperties());
            }
            try (InputStream input = Files.newInputStream(globalFile)) {
                global.load(input);
            }
        } catch (IOException exception) {
            if (loaded) {
                LOGGER.error("Failed to re-read {}; keeping current config.", globalFile.toAbsolutePath(), exception);
            } else {
                LOGGER.error("Failed to read {}. Using defaults.", globalFile.toAbsolutePath(), exception);
                settings = DEFAULT_SETTINGS;
            }
            // False in both cases, so the caller leaves loaded as it was.
            return false;
        }
        // A file that lacks some keys gets them added and saved; a failed write only warns,
        // because the added keys still take part in parsing below.
        if (completeMissingKeys(global)) {
            try {
                writeProperties(globalFile, global);
            } catch (IOException exception) {
                LOGGER.warn("Could not write defaults back to {}: {}", globalFile.toAbsolutePath(), exception.toString());
            }
        }
        warnUnknownKeys(global, globalFile);

        // Layering happens on a copy: world values replace global ones only in effective, and
        // overriddenKeys records which keys came from the world file for warnings and the summary
        // log.
        Properties effective = (Properties) global.clone();
        Set<String> overriddenKeys = new HashSet<>();
        if (worldFile != null && Files.exists(worldFile)) {
            Properties worldProps = new Properties();
            try (InputStream input = Files.newInputStream(worldFile)) {
                worldProps.load(input);
                for (String key : worldProps.stringPropertyNames()) {
                    String value = worldProps.getProperty(key);
                    // A blank entry such as speedMultiplier= in the world file does not override,
                    // so the global value still applies for that key.
                    if (value != null && !value.isBlank()) {
                        effective.setProperty(key, value);
                        overriddenKeys.add(key);
                    }
                }
                warnUnknownKeys(worldProps, worldFile);
            } catch (IOException exception) {
                // An unreadable world file is not fatal: the loop runs only after load returns, so
                // effective still holds the global values and loading continues.
                LOGGER.warn("Could not read per-world override {}; using global config. {}", worldFile.toAbsolutePath(), exception.toString());
            }
        }

        // Each value is parsed with its source file for warnings, then range-limited. For example,
        // speedMultiplier=abc falls back to 1.5, airborneBoostReach=-3 becomes 0, and
        // airborneBoostReach=40 becomes 16.
        Settings parsed = new Settings(
            clamp(parseMultiplier(effective.getProperty(SPEED_KEY), sourceOf(SPEED_KEY, overriddenKeys, worldFile, globalFile))),
            parseBoostBlockIds(effective.getProperty(BOOST_BLOCKS_KEY), sourceOf(BOOST_BLOCKS_KEY, overriddenKeys, worldFile, globalFile)),
            parseBoolean(AIRBORNE_KEY, effective.getProperty(AIRBORNE_KEY), DEFAULT_BOOST_WHILE_AIRBORNE, sourceOf(AIRBORNE_KEY, overriddenKeys, worldFile, globalFile)),
            clampReach(parseReach(effective.getProperty(AIRBORNE_REACH_KEY), sourceOf(AIRBORNE_REACH_KEY, overriddenKeys, worldFile, globalFile))),
            parseBoolean(AIRBORNE_SPRINT_KEY, effective.getProperty(AIRBORNE_SPRINT_KEY), DEFAULT_AIRBORNE_BOOST_REQUIRES_SPRINT, sourceOf(AIRBORNE_SPRINT_KEY, overriddenKeys, worldFile, globalFile))
        );
        // Publishing the finished record in one assignment is what lets readers skip the lock.
        settings = parsed;
        // True only when the world file was read and supplied at least one non-blank value, so
        // worldFile is non-null wherever it is printed below.
        boolean worldOverride = !overriddenKeys.isEmpty();
        LOGGER.info(
            "{} loaded config from {}{}: {}={}, {} ({} blocks), {}={}, {}={}, {}={}",
            PathSpeedCommon.MOD_NAME,
            globalFile.toAbsolutePath(),
            worldOverride ? " overridden by " + worldFile.toAbsolutePath() : "",
            SPEED_KEY, parsed.speedMultiplier(),
            BOOST_BLOCKS_KEY, parsed.boostBlockIds().size(),
            AIRBORNE_KEY, parsed.boostWhileAirborne(),
            AIRBORNE_REACH_KEY, parsed.airborneBoostReach(),
            AIRBORNE_SPRINT_KEY, parsed.airborneBoostRequiresSprint()
        );
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("{} effective boost blocks: {}", PathSpeedCommon.MOD_NAME, parsed.boostBlockIds());
        }
        return true;
    }

    /**
     * Chooses which path a parse warning names: the world file if it supplied this key, otherwise
     * the global file.
     */
    private static Path sourceOf(final String key, final Set<String> overriddenKeys, final Path worldFile, final Path globalFile) {
        return overriddenKeys.contains(key) ? worldFile : globalFile;
    }

    private static Map<String, String> createDefaults() {
        Map<String, String> defaults = new LinkedHashMap<>();
        defaults.put(SPEED_KEY, Double.toString(DEFAULT_SPEED_MULTIPLIER));
        defaults.put(BOOST_BLOCKS_KEY, DEFAULT_BOOST_BLOCKS);
        defaults.put(AIRBORNE_KEY, Boolean.toString(DEFAULT_BOOST_WHILE_AIRBORNE));
        defaults.put(AIRBORNE_REACH_KEY, Integer.toString(DEFAULT_AIRBORNE_BOOST_REACH));
        defaults.put(AIRBORNE_SPRINT_KEY, Boolean.toString(DEFAULT_AIRBORNE_BOOST_REQUIRES_SPRINT));
        return Collections.unmodifiableMap(defaults);
    }

    private static Properties defaultProperties() {
        // Built fresh on each call, so writing defaults can't alter the shared DEFAULTS map.
        Properties properties = new Properties();
        DEFAULTS.forEach(properties::setProperty);
        return properties;
    }

    /** Adds any default key the file is missing; true if anything was added. */
    private static boolean completeMissingKeys(final Properties properties) {
        boolean changed = false;
        for (Map.Entry<String, String> entry : DEFAULTS.entrySet()) {
            // containsKey treats a key present with a blank value as set, so that key stays blank
            // and the parser's default covers it.
            if (!properties.containsKey(entry.getKey())) {
                properties.setProperty(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        return changed;
    }

    private static void warnUnknownKeys(final Properties properties, final Path source) {
        // Unknown keys only warn; they stay in the Properties, but nothing parses them.
        for (String key : properties.stringPropertyNames()) {
            if (!KNOWN_KEYS.contains(key)) {
                LOGGER.warn("{} ignoring unknown config key '{}' in {} (known keys: {})",
                    PathSpeedCommon.MOD_NAME, key, source.toAbsolutePath(), KNOWN_KEYS);
            }
        }
    }

    /**
     * Creates any missing directories, then overwrites the whole file with the given properties
     * and a header comment.
     */
    private static void writeProperties(final Path file, final Properties properties) throws IOException {
        Path parent = file.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (OutputStream output = Files.newOutputStream(file)) {
            properties.store(output, PathSpeedCommon.MOD_NAME + " server config");
        }
    }

    /**
     * Null or blank gives the default. NaN is rejected here because every comparison with it is
     * false, so clamp would return it unchanged. Infinities also fall back to 1.5 rather than to a
     * bound.
     */
    private static double parseMultiplier(final String rawValue, final Path source) {
        if (rawValue == null || rawValue.isBlank()) {
            return DEFAULT_SPEED_MULTIPLIER;
        }
        try {
            double parsed = Double.parseDouble(rawValue.trim());
            if (!Double.isFinite(parsed)) {
                LOGGER.warn("Invalid {} value '{}' in {}. Using default {}.", SPEED_KEY, rawValue, source.toAbsolutePath(), DEFAULT_SPEED_MULTIPLIER);
                return DEFAULT_SPEED_MULTIPLIER;
            }
            return parsed;
        } catch (NumberFormatException exception) {
            LOGGER.warn("Invalid {} value '{}' in {}. Using default {}.", SPEED_KEY, rawValue, source.toAbsolutePath(), DEFAULT_SPEED_MULTIPLIER);
            return DEFAULT_SPEED_MULTIPLIER;
        }
    }

    /**
     * Applied after parsing, so out-of-range numbers are bounded silently, with no warning.
     */
    private static double clamp(final double value) {
        if (value < MIN_SPEED_MULTIPLIER) {
            return MIN_SPEED_MULTIPLIER;
        }
        if (value > MAX_SPEED_MULTIPLIER) {
            return MAX_SPEED_MULTIPLIER;
        }
        return value;
    }

    /**
     * Accepts only true or false, in any letter case and with surrounding spaces, so ' TRUE ' is
     * true. Anything else, such as yes or 1, logs a warning and gives defaultValue.
     */
    private static boolean parseBoolean(final String key, final String rawValue, final boolean defaultValue, final Path source) {
        if (rawValue == null || rawValue.isBlank()) {
            return defaultValue;
        }
        String normalized = rawValue.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("true")) {
            return true;
        }
        if (normalized.equals("false")) {
            return false;
        }
        LOGGER.warn("Invalid {} value '{}' in {}. Using default {}.", key, rawValue, source.toAbsolutePath(), defaultValue);
        return defaultValue;
    }

    /**
     * Only whole numbers parse: 2.5 or a value beyond int range fails and yields 4. Negative
     * numbers do parse, and clampReach raises them to 0.
     */
    private static int parseReach(final String rawValue, final Path source) {
        if (rawValue == null || rawValue.isBlank()) {
            return DEFAULT_AIRBORNE_BOOST_REACH;
        }
        try {
            return Integer.parseInt(rawValue.trim());
        } catch (NumberFormatException exception) {
            LOGGER.warn("Invalid {} value '{}' in {}. Using default {}.", AIRBORNE_REACH_KEY, rawValue, source.toAbsolutePath(), DEFAULT_AIRBORNE_BOOST_REACH);
            return DEFAULT_AIRBORNE_BOOST_REACH;
        }
    }

    private static int clampReach(final int value) {
        if (value < MIN_AIRBORNE_BOOST_REACH) {
            return MIN_AIRBORNE_BOOST_REACH;
        }
        if (value > MAX_AIRBORNE_BOOST_REACH) {
            return MAX_AIRBORNE_BOOST_REACH;
        }
        return value;
    }

    /**
     * Comma-separated list whose entries are trimmed, lower-cased and namespaced; blanks are
     * dropped and duplicates collapse. For example, 'Dirt_Path, ,mymod:Road,dirt_path' gives
     * {minecraft:dirt_path, mymod:road}. A value made only of separators warns and uses the
     * default.
     */
    private static Set<String> parseBoostBlockIds(final String rawValue, final Path source) {
        if (rawValue == null || rawValue.isBlank()) {
            return Collections.singleton(DEFAULT_BOOST_BLOCKS);
        }

        Set<String> parsed = new LinkedHashSet<>();
        for (String entry : rawValue.split(",")) {
            String normalized = normalizeBlockId(entry);
            if (!normalized.isBlank()) {
                parsed.add(normalized);
            }
        }
        if (parsed.isEmpty()) {
            LOGGER.warn("Invalid {} value '{}' in {}. Using default {}.", BOOST_BLOCKS_KEY, rawValue, source.toAbsolutePath(), DEFAULT_BOOST_BLOCKS);
            return Collections.singleton(DEFAULT_BOOST_BLOCKS);
        }
        return Collections.unmodifiableSet(parsed);
    }

    /**
     * An id without a colon gets the minecraft: namespace, so stone and minecraft:stone match the
     * same configured entry.
     */
    private static String normalizeBlockId(final String rawValue) {
        String trimmed = rawValue == null ? "" : rawValue.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isBlank()) {
            return "";
        }
        return trimmed.indexOf(':') >= 0 ? trimmed : "minecraft:" + trimmed;
    }

    /**
     * Tries the registry's getKey through reflection, then falls back to the block's text form;
     * both paths are normalized the same way as configured ids.
     */
    private static String resolveBlockId(final BlockState state) {
        Object block = state.getBlock();
        Object registry = resolveBlockRegistry();
        if (registry != null) {
            Method getKeyMethod = resolveBlockRegistryGetKeyMethod(registry, block);
            if (getKeyMethod != null) {
                try {
                    Object id = getKeyMethod.invoke(registry, block);
                    if (id != null) {
                        // Normalized so it compares equal to entries parsed from the config.
                        return normalizeBlockId(id.toString());
                    }
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }

        // Takes the text between the first '{' and the first '}', so Block{minecraft:stone} yields
        // minecraft:stone; without such a pair the result is null.
        String rawBlock = block.toString();
        int start = rawBlock.indexOf('{');
        int end = rawBlock.indexOf('}');
        if (start >= 0 && end > start) {
            return normalizeBlockId(rawBlock.substring(start + 1, end));
        }
        return null;
    }

    private static Object resolveBlockRegistry() {
        // Double-checked cache: the volatile read avoids the lock once a registry is found. If
        // neither class yields a field, null is not cached and the lookup repeats on later calls.
        Object cached = blockRegistry;
        if (cached != null) {
            return cached;
        }
        synchronized (PathSpeedConfig.class) {
            if (blockRegistry != null) {
                return blockRegistry;
            }

            // Try BuiltInRegistries.BLOCK first, then the older
            // net.minecraft.core.Registry.BLOCK field if it is not found.
            blockRegistry = findStaticField("net.minecraft.core.registries.BuiltInRegistries", "BLOCK");
            if (blockRegistry == null) {
                blockRegistry = findStaticField("net.minecraft.core.Registry", "BLOCK");
            }
            return blockRegistry;
        }
    }

    private static Object findStaticField(final String className, final String fieldName) {
        try {
            // A missing class or field yields null rather than an exception.
            Class<?> holderClass = Class.forName(className);
            return holderClass.getField(fieldName).get(null);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Method resolveBlockRegistryGetKeyMethod(final Object registry, final Object block) {
        // Picks the first public method named getKey with one parameter that accepts this block's
        // class, then caches it and reuses it for every block. Class.getMethods returns methods in
        // no particular order, so if several overloads match, which one wins is not fixed. A miss
        // is not cached.
        Method cached = blockRegistryGetKeyMethod;
        if (cached != null) {
            return cached;
        }
        synchronized (PathSpeedConfig.class) {
            if (blockRegistryGetKeyMethod != null) {
                return blockRegistryGetKeyMethod;
            }
            for (Method method : registry.getClass().getMethods()) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (!"getKey".equals(method.getName()) || parameterTypes.length != 1 || !parameterTypes[0].isAssignableFrom(block.getClass())) {
                    continue;
                }
                blockRegistryGetKeyMethod = method;
                return blockRegistryGetKeyMethod;
            }
            return null;
        }
    }

    /**
     * Every instance built here holds a set that can't be modified: either a singleton or an
     * unmodifiable view from parseBoostBlockIds.
     */
    private record Settings(double speedMultiplier, Set<String> boostBlockIds, boolean boostWhileAirborne,
                            int airborneBoostReach, boolean airborneBoostRequiresSprint) {
    }
}
