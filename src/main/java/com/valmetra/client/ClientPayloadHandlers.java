/*
 * Applies server payloads on the client. Debris payloads carry parallel lists of packed block
 * positions and block-state ids, which are decoded and handed to the matching amplified-blue
 * entity with a light value taken from the block's six neighbours. Energy payloads are passed
 * straight to ClientCursedEnergy.
 */
package com.valmetra.client;

import com.valmetra.entity.AmplifiedBlueEntity;
import com.valmetra.network.BlueDebrisPayload;
import com.valmetra.network.CursedEnergyPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Client-side amplified-blue debris and local cursed-energy state updates. */
public final class ClientPayloadHandlers {

    private ClientPayloadHandlers() {
    }

    public static void handleDebris(final BlueDebrisPayload payload) {
        final ClientLevel level = Minecraft.getInstance().level;
        // With no client level loaded there is nothing to attach debris to, so the payload is
        // dropped.
        if (level == null) {
            return;
        }
        final Entity entity = level.getEntity(payload.entityId());
        // The id may name an entity that is not loaded here or is of another type; either way the
        // payload is ignored.
        if (!(entity instanceof final AmplifiedBlueEntity blue)) {
            return;
        }
        // The two lists are read pairwise, so the shorter length bounds the loop and surplus
        // entries in the longer list are ignored.
        final int count = Math.min(payload.positions().size(), payload.states().size());
        for (int i = 0; i < count; i++) {
            final BlockPos pos = BlockPos.of(payload.positions().get(i));
            final BlockState state = Block.stateById(payload.states().get(i));
            blue.addClientDebris(pos, state, outsideLight(level, pos));
        }
    }

    public static void handleEnergy(final CursedEnergyPayload payload) {
        ClientCursedEnergy.update(payload.power(), payload.energy(), payload.max());
    }

    /**
     * Starts from 0 and keeps the LightCoordsUtil.max of the packed light at each of the six
     * adjacent positions; the position itself is not sampled.
     */
    private static int outsideLight(final ClientLevel level, final BlockPos pos) {
        int light = 0;
        for (final Direction direction : Direction.values()) {
            light = LightCoordsUtil.max(light, LightCoordsUtil.getLightCoords(level, pos.relative(direction)));
        }
        return light;
    }
}
