/*
 * Calls PathSpeedHandler.tick directly on a player standing on dirt_path under default config. The
 * player already carries two total-multiply modifiers of 0.5, one keyed by a UUID through the
 * UUID-and-name constructor and one by the pathspeed:path_bonus Identifier. A tick is expected to
 * leave one modifier giving 0.15, not 0.1 * 1.5 * 1.5 = 0.225. Moving off the block should then
 * drop it.
 */
package ru.selrorel.pathspeed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.selrorel.pathspeed.Fixtures.playerAbove;
import static ru.selrorel.pathspeed.Fixtures.speed;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reflective handler, which nothing calls, called directly.
 */
class PathSpeedHandlerTest {

    @Test
    void boostsOnAPathRemovesOffItAndCollapsesOwnedModifiersIntoOne(@TempDir Path config) throws IOException {
        Fixtures.useGlobalConfig(config, "");
        ServerPlayer player = playerAbove("minecraft:dirt_path", 0);
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        // Modifiers are keyed by id, so the UUID and Identifier forms sit side by side instead of
        // the second add throwing.
        speed.addTransientModifier(new AttributeModifier(UUID.fromString("3f761e86-6497-4c8f-84d1-4f4ed4e00b57"),
                "pathspeed.path_bonus", 0.5D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        speed.addTransientModifier(new AttributeModifier(Identifier.parse("pathspeed:path_bonus"),
                0.5D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));

        PathSpeedHandler.tick(player);
        assertEquals(1, speed.getModifiers().size());
        assertEquals(0.15D, speed(player), 1.0E-9D);

        // x 10.5 is off the only block in the level.
        player.setPos(10.5D, 65.0D, 0.5D);
        PathSpeedHandler.tick(player);
        assertEquals(0.1D, speed(player), 1.0E-9D);
    }
}
