/*
 * While a Hometown is fully open and not neutralized, each tick walks a cursor that persists
 * between ticks through a box of cells starting at the first cleared floor Y. It queues up to 12
 * breakable blocks inside the domain with TechniqueBlockBreaking. One slash stroke per queued
 * block is batched into a single payload for the players tracking the domain.
 */
package com.valmetra.domain;

import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.network.ShrineSlashPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Slashes through the terrain inside an open Hometown a few blocks per tick and sends the strokes to tracking players. */
public final class HometownTerrain {
    /**
     * Index into the scan volume that resumes where the last tick stopped and wraps at the volume
     * size.
     */
    private int cursor;

    public void tick(UnlimitedVoidEntity domain) {
        if (!domain.hometown() || !domain.fullyOpen() || domain.isRemoved()
                || DomainClash.neutralized(domain)) return;
        ServerLevel level = (ServerLevel) domain.level();
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(domain.ownerUuid());
        List<float[]> strokes = new ArrayList<>();
        // Worked example: radius 23 gives side 47, height 23 and a volume of 47*47*23 = 50807
        // cells.
        int radius = (int) Math.ceil(22.8);
        int side = radius * 2 + 1;
        int height = radius;
        int volume = side * side * height;
        int floor = DomainRules.firstClearedBlockY(domain.getY());
        // Probing at most 384 cells per tick bounds the cost, so a full sweep takes at least 133
        // ticks.
        for (int probe = 0; probe < 384 && strokes.size() < 12; probe++) {
            int index = cursor;
            cursor = (cursor + 1) % volume;
            // Worked example: index 2210 gives an x offset of 2210 % 47 = 1, a z offset of
            // (2210/47) % 47 = 0, and layer 2210/2209 = 1.
            BlockPos pos = new BlockPos((int) Math.floor(domain.getX()) - radius + index % side,
                    floor + index / (side * side), (int) Math.floor(domain.getZ()) - radius + (index / side) % side);
            if (!level.hasChunkAt(pos) || !domain.contains(Vec3.atCenterOf(pos))) continue;
            BlockState state = level.getBlockState(pos);
            // Blocks with a negative destroy speed cannot be broken and are skipped.
            if (state.isAir() || state.getDestroySpeed(level, pos) < 0.0f) continue;
            // With the owner offline, the permission check is skipped.
            if (owner != null && !level.mayInteract(owner, pos)) continue;
            // Skipping pending blocks avoids queuing a block twice and sending duplicate strokes.
            if (TechniqueBlockBreaking.pending(level, pos)) continue;
            TechniqueBlockBreaking.queue(level, pos);
            Vec3 p = Vec3.atCenterOf(pos);
            RandomSource random = domain.getRandom();
            double angle = random.nextDouble() * Math.PI * 2.0;
            float y = (random.nextFloat() - 0.5f) * 0.5f;
            // Stroke layout: the block centre, a horizontal direction with a vertical tilt in
            // [-0.25, 0.25], then the constant 2.4.
            strokes.add(new float[]{(float) p.x, (float) p.y, (float) p.z,
                    (float) Math.cos(angle), y, (float) Math.sin(angle), 2.4f});
        }
        if (!strokes.isEmpty()) PacketDistributor.sendToPlayersTrackingEntity(domain,
                ShrineSlashPayload.of(domain.getId(), strokes), new CustomPacketPayload[0]);
    }
}
