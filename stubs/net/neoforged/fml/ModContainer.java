package net.neoforged.fml;

/**
 * Stand-in for NeoForge's container of a loaded mod, which the loader hands to the mod's
 * constructor; the mod calls nothing on it.
 */
public class ModContainer {
}
