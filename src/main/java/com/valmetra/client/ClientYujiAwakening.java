/*
 * Tracks when an awakening payload arrived for each entity id and turns that age into a fade
 * strength. The strength rises over the first 4 ticks and falls away between ticks 30 and 40.
 * handle records episodes from the network, tick prunes expired ones and spawns dust on even
 * ticks, and the render-state modifier copies the strength into FADE. All three share ACTIVE and
 * world, and ACTIVE is cleared whenever the client level changes.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.client.render.OrbMath;
import com.valmetra.config.ClientConfig;
import com.valmetra.network.YujiAwakeningPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/** Client-side fade and particles for Yuji's awakening at 10, 15 or 20 fingers. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientYujiAwakening {
	/**
	 * Keeps the entity object itself so strength can reject a different entity that later reuses
	 * the same id.
	 */
	private record Episode(Entity entity, long start) {}
	private static final Map<Integer, Episode> ACTIVE = new HashMap<>();
	private static Level world;
	public static final ContextKey<Float> FADE =
		new ContextKey<>(ValmeTra.id("yuji_awakening_fade"));

	public static void handle(YujiAwakeningPayload p) {
		ClientLevel level = Minecraft.getInstance().level; if (level == null) return;
		// Episodes from a previous level would hold stale entities and game times, so they are
		// dropped when the level changes.
		if (level != world) { ACTIVE.clear(); world = level; }
		Entity entity = level.getEntity(p.entityId());
		// The payload's player UUID must match the resolved entity, and a repeated payload for the
		// same entity restarts its episode.
		if (entity != null && entity.getUUID().equals(p.playerId())
				&& (p.fingers() == 10 || p.fingers() == 15 || p.fingers() == 20))
			ACTIVE.put(entity.getId(), new Episode(entity, level.getGameTime()));
	}

	public static float strength(Entity entity, float pt) {
		Episode episode = ACTIVE.get(entity.getId());
		// Returns zero when the entity has no episode, is a different object under the same id, or
		// is in another level.
		if (episode == null || episode.entity() != entity || entity.level() != world) return 0;
		// Adds the partial tick for smooth interpolation, so 20 ticks in with pt 0.5 gives age
		// 20.5 and full strength 1.
		float age = entity.level().getGameTime() - episode.start() + pt;
		return OrbMath.smoothstep(0f, 4f, age) * (1 - OrbMath.smoothstep(30f, 40f, age));
	}

	@SubscribeEvent public static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level != world) { ACTIVE.clear(); world = mc.level; }
		if (mc.level == null || mc.isPaused()) return;
		// After 40 ticks the strength is already zero, so removing the episode loses nothing
		// visible.
		ACTIVE.values().removeIf(episode -> episode.entity().isRemoved() || !episode.entity().isAlive()
			|| mc.level.getGameTime() - episode.start() > 40);
		if (mc.level.getGameTime() % 2 != 0) return;
		for (Episode episode : ACTIVE.values()) {
			Entity e = episode.entity();
			// Rotating ring of dust rising around the body.
			for (int i = 0; i < 8; i++) if (ClientConfig.decorative(i)) {
				// The eight particles sit a quarter-pi apart, the ring turns 0.13 radians per
				// tick, and each radius is random between 0.30 and 0.45.
				double a = mc.level.getGameTime() * .13 + i * Math.PI / 4, r = .30 + .15 * e.getRandom().nextDouble();
				mc.level.addParticle(
					new DustParticleOptions(i % 3 == 0 ? 0x1E050D : 0x9A2545, .8f),
					e.getX() + Math.cos(a) * r, e.getY() + e.getRandom().nextDouble() * e.getBbHeight(),
					e.getZ() + Math.sin(a) * r, 0, .025, 0);
			}
		}
	}

	@SubscribeEvent public static void modifiers(RegisterRenderStateModifiersEvent event) {
		event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
			@Override public <T extends Avatar & ClientAvatarEntity> void accept(T entity, AvatarRenderState state) {
				// The partial tick is fixed at 0 because accept is given none.
				state.setRenderData(FADE, strength(entity, 0f));
			}
		});
	}

	private ClientYujiAwakening() {}
}
