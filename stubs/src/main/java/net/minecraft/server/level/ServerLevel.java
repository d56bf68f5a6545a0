// Stand-in for Minecraft's ServerLevel: plain, not the game. The server side of the level:
// its server, its players, explosions; particles go to the players near them; sounds sent to clients do nothing.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.ExplosionParticleInfo;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private ServerChunkCache chunkSource;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { this(server, dimension, RegistryAccess.global()); }
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, false, registryAccess);
        this.server = server;
    }

    /** One tick: time advances, monsters spawn naturally, then the entities tick. */
    @Override public void tick(Consumer<Entity> ticker) {
        advanceTime();
        NaturalSpawner.spawnForLevel(this);
        tickEntities(ticker);
        tickFluids();
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { if (chunkSource == null) chunkSource = new ServerChunkCache(this); return chunkSource; }

    /**
     * Built afresh from the entity list on each call, so adding to it changes nothing, whereas the
     * game returns the level's own player list.
     */
    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return sendParticles(particle, false, false, x, y, z, count, dx, dy, dz, speed);
    }
    /** Sends the particles to each player of this level near the point; returns how many were sent them. */
    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(particle, overrideLimiter, alwaysShow, x, y, z, (float) dx, (float) dy, (float) dz, (float) speed, count);
        int sent = 0;
        for (ServerPlayer player : players()) if (sendParticles(player, overrideLimiter, x, y, z, packet)) sent++;
        return sent;
    }
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return sendParticles(player, overrideLimiter, x, y, z, new ClientboundLevelParticlesPacket(particle, overrideLimiter, alwaysShow, x, y, z, (float) dx, (float) dy, (float) dz, (float) speed, count));
    }
    /** Within 32 blocks (512 when the limiter is overridden) of the player's block centre. */
    private boolean sendParticles(ServerPlayer player, boolean overrideLimiter, double x, double y, double z, ClientboundLevelParticlesPacket packet) {
        if (player.level() != this) return false;
        double range = overrideLimiter ? 512.0 : 32.0;
        if (player.blockPosition().distToCenterSqr(x, y, z) >= range * range) return false;
        player.connection.send(packet);
        return true;
    }

    public ServerExplosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z,
                                   float radius, boolean fire, Level.ExplosionInteraction interaction, ParticleOptions smallParticle,
                                   ParticleOptions largeParticle, WeightedList<ExplosionParticleInfo> blockParticles, Holder<SoundEvent> sound) {
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
            // The game picks by game rule for BLOCK, MOB and TNT (DESTROY_WITH_DECAY, or KEEP for
            // MOB when mobGriefing is off), while here each of them gives DESTROY.
            default -> Explosion.BlockInteraction.DESTROY;
        };
        ServerExplosion explosion = new ServerExplosion(this, source, damageSource, calculator, new Vec3(x, y, z), radius, fire, blocks);
        // The particle and sound arguments go unused here, whereas the game sends them to nearby
        // players in an explode packet.
        explosion.explode();
        return explosion;
    }
    public ServerExplosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z,
                                   float radius, boolean fire, Level.ExplosionInteraction interaction) {
        return explode(source, damageSource, calculator, x, y, z, radius, fire, interaction, null, null, WeightedList.of(), null);
    }
    public ServerExplosion explode(Entity source, double x, double y, double z, float radius, Level.ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }
    public ServerExplosion explode(Entity source, double x, double y, double z, float radius, boolean fire, Level.ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }

    /** Fluid ticks due, by position: game time at which the fluid there flows. */
    private final java.util.Map<net.minecraft.core.BlockPos, Long> fluidTicks = new java.util.LinkedHashMap<>();

    public void scheduleTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) {
        fluidTicks.putIfAbsent(pos.immutable(), getGameTime() + delay);
    }

    /** A change wakes the fluids at and next to the cell. */
    @Override public boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        if (!super.setBlock(pos, state, flags)) return false;
        for (net.minecraft.core.BlockPos p : new net.minecraft.core.BlockPos[] { pos, pos.above(), pos.below(), pos.relative(net.minecraft.core.Direction.NORTH), pos.relative(net.minecraft.core.Direction.SOUTH), pos.relative(net.minecraft.core.Direction.WEST), pos.relative(net.minecraft.core.Direction.EAST) })
            if (getFluidState(p).getType() instanceof net.minecraft.world.level.material.FlowingFluid f) scheduleTick(p, f, f.getTickDelay());
        return true;
    }

    /** The fluids whose time has come flow. */
    private void tickFluids() {
        if (fluidTicks.isEmpty()) return;
        java.util.List<net.minecraft.core.BlockPos> due = new java.util.ArrayList<>();
        fluidTicks.entrySet().removeIf(e -> { if (e.getValue() > getGameTime()) return false; due.add(e.getKey()); return true; });
        for (net.minecraft.core.BlockPos p : due) {
            net.minecraft.world.level.block.state.BlockState state = getBlockState(p);
            if (state.getFluidState().getType() instanceof net.minecraft.world.level.material.FlowingFluid f) f.tick(this, p, state, state.getFluidState());
        }
    }

    @Override public String toString() { return "ServerLevel[" + dimension().identifier() + "]"; }
}
