package example;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import ru.selrorel.pathspeed.PathSpeedFabric;
import ru.selrorel.pathspeed.PathSpeedForge;
import ru.selrorel.pathspeed.PathSpeedNeoForge;

/**
 * The example that plays the host's part, in place of a Minecraft server and its loader: it starts
 * the mod as the named loader does, then for each tick places one block under one player, fires
 * that loader's own tick and prints the player's movement speed. The working directory is the game
 * directory, holding config/ and world/.
 *
 * <p>Arguments: {@code forge|neoforge|fabric [--sprint] BLOCK[@HEIGHT]...}, one BLOCK a tick, where
 * HEIGHT is how many blocks above that block the player's feet are (0, standing on it, by default).
 */
public final class ExampleHost {
    private static final BlockPos BLOCK_POS = new BlockPos(0, 64, 0);

    private ExampleHost() {
    }

    public static void main(String[] args) {
        String loader = args.length == 0 ? "" : args[0];
        if (!List.of("forge", "neoforge", "fabric").contains(loader)) {
            System.err.println("Usage: forge|neoforge|fabric [--sprint] BLOCK[@HEIGHT]...");
            System.exit(2);
        }
        List<String> ticks = Arrays.asList(args).subList(1, args.length);
        MinecraftServer server = new MinecraftServer(Paths.get("world"));
        Level level = new Level();
        ServerPlayer player = new ServerPlayer(level);
        player.setSprinting(ticks.contains("--sprint"));
        server.getPlayerList().getPlayers().add(player);

        switch (loader) {
            case "forge" -> new PathSpeedForge();
            case "neoforge" -> {
                new PathSpeedNeoForge(BusBuilder.builder().build(), new ModContainer());
                NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
            }
            default -> new PathSpeedFabric().onInitialize();
        }

        int tick = 0;
        for (String arg : ticks) {
            if (arg.equals("--sprint")) {
                continue;
            }
            int at = arg.lastIndexOf('@');
            Identifier blockId = Identifier.parse(at < 0 ? arg : arg.substring(0, at));
            int height = at < 0 ? 0 : Integer.parseInt(arg.substring(at + 1));
            level.setBlockAndUpdate(BLOCK_POS, new Block(blockId).defaultBlockState());
            player.setPos(0.5D, BLOCK_POS.y() + 1 + height, 0.5D);
            player.setOnGround(height == 0);

            switch (loader) {
                case "forge" -> MinecraftForge.EVENT_BUS.post(
                        new TickEvent.PlayerTickEvent(TickEvent.Phase.END, LogicalSide.SERVER, player));
                case "neoforge" -> NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
                default -> ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            }
            // Minecraft keeps movement speed as a float, which also prints 0.15 rather than 0.15000000000000002.
            float speed = (float) player.getAttribute(Attributes.MOVEMENT_SPEED).getValue();
            System.out.printf("tick %d: %s, height %d, speed %s%n", ++tick, blockId, height, speed);
        }
    }
}
