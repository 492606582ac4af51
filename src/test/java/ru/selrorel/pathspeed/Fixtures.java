package ru.selrorel.pathspeed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * A global config and a player over one block, as the tests set them up.
 */
final class Fixtures {
    static final String CONFIG_FILE = "pathspeed-server.properties";

    private Fixtures() {
    }

    /** Writes the global file, points the config at it and reloads without a world. */
    static void useGlobalConfig(Path directory, String properties) throws IOException {
        Files.writeString(directory.resolve(CONFIG_FILE), properties);
        PathSpeedConfig.setConfigDirectory(directory);
        PathSpeedConfig.reloadForServer(null);
    }

    /** A player whose feet are height blocks above the top of the one block in its level. */
    static ServerPlayer playerAbove(String blockId, int height) {
        Level level = new Level();
        level.setBlockAndUpdate(new BlockPos(0, 64, 0), new Block(Identifier.parse(blockId)).defaultBlockState());
        ServerPlayer player = new ServerPlayer(level);
        player.setPos(0.5D, 65 + height, 0.5D);
        player.setOnGround(height == 0);
        return player;
    }

    static double speed(Player player) {
        return player.getAttribute(Attributes.MOVEMENT_SPEED).getValue();
    }
}
