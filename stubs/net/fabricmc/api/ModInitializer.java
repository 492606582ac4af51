package net.fabricmc.api;

/**
 * Stand-in for Fabric's main entry point, which the loader calls once at startup.
 */
public interface ModInitializer {
    void onInitialize();
}
