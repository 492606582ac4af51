package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Stand-in for Minecraft's server: a world folder and the list of players online.
 */
public class MinecraftServer {
    private final Path worldDirectory;
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer(Path worldDirectory) {
        this.worldDirectory = worldDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.id()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }
}
