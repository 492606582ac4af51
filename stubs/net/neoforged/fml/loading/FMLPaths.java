package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for NeoForge's game folders; the working directory is the game directory.
 */
public enum FMLPaths {
    CONFIGDIR("config");

    private final String relativePath;

    FMLPaths(String relativePath) {
        this.relativePath = relativePath;
    }

    public Path get() {
        return Paths.get(relativePath).toAbsolutePath();
    }
}
