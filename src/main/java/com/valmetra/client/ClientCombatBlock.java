/*
 * Keeps the client in step with server-run combat blocking. Each tick, tick() uses wants() to
 * decide whether a block is being held. It sends a CombatBlockActionPayload only when that
 * changes, tracking the last sent value in requested. interaction() cancels the use key while a
 * block is wanted, and cancels attacks while the local player is blocking. handle() stores each
 * reported state per entity id together with a ready time and last-hit time, and active(),
 * recoil(), cooldown() and hitsLeft() read those against game time.
 */
package com.valmetra.client;

import com.valmetra.ability.CombatBlock;
import com.valmetra.ability.CombatInteractions;
import com.valmetra.ability.SukunaTrueForm;
import com.valmetra.network.CombatBlockActionPayload;
import com.valmetra.network.CombatBlockStatePayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Client side of server-authoritative combat blocking: sends the held state and tracks the
 * block states the server reports. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientCombatBlock {
    /**
     * readyAt and hitAt are absolute game times, and seen is when the last payload for the entity
     * arrived.
     */
    private record State(boolean active, int hitsLeft, long readyAt, long seen, long hitAt) {}
    private static final Map<Integer, State> STATES = new HashMap<>();
    private static boolean requested;

    public static void handle(CombatBlockStatePayload p) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        var old = STATES.get(p.entityId());
        // hitAt is set to now when hits left dropped since the last report. A first report uses
        // -100 so no recoil plays, and otherwise the old hitAt is carried over.
        long hit = old != null && p.hitsLeft() < old.hitsLeft ? now : old == null ? -100L : old.hitAt;
        // The cooldown arrives as a duration and is stored as an absolute tick.
        STATES.put(p.entityId(), new State(
                p.active(), p.hitsLeft(), now + p.cooldown(), now, hit));
    }

    public static boolean active(Entity e) {
        var level = Minecraft.getInstance().level;
        var state = STATES.get(e.getId());
        // A reported block counts only if it was refreshed within the last 40 ticks.
        return level != null && state != null && state.active
                && level.getGameTime() - state.seen < 40L;
    }

    public static float recoil(Entity entity, float partialTick) {
        var level = Minecraft.getInstance().level;
        var state = STATES.get(entity.getId());
        if (level == null || state == null) return 0F;
        float age = level.getGameTime() - state.hitAt + partialTick;
        // A half sine over 6 ticks: 0 at the hit, peaking at 1 after 3 ticks, and back to 0 at 6.
        return age >= 0F && age < 6F ? (float) Math.sin(age / 6F * Math.PI) : 0F;
    }
    public static int cooldown(Entity e) {
        var level = Minecraft.getInstance().level;
        var state = STATES.get(e.getId());
        return level == null || state == null
                ? 0 : (int) Math.max(0L, state.readyAt - level.getGameTime());
    }

    public static int maxHits() {
        return CombatBlock.maxHits(ClientProgression.character(),
                ClientProgression.sukuna()
                        && SukunaTrueForm.active(Minecraft.getInstance().player));
    }

    public static int hitsLeft(Entity e) {
        var state = STATES.get(e.getId());
        // For entities with no report, the local player gets its computed maximum and any other
        // entity gets 3.
        return state == null ? e == Minecraft.getInstance().player ? maxHits() : 3
                : state.hitsLeft;
    }

    /** True when the targeted block should keep its normal right-click interaction. */
    private static boolean blockInteraction() {
        Minecraft mc = Minecraft.getInstance();
        // True only when the crosshair is on a block that the level reports as preferring use.
        return mc.level != null && mc.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && CombatInteractions.prefersUse(mc.level, hit.getBlockPos());
    }

    private static boolean wants() {
        var mc = Minecraft.getInstance();
        // Every condition must hold: no screen open, power available, in stance, empty off hand,
        // use key down, and not aimed at a block that prefers use.
        return mc.player != null && mc.gui.screen() == null && ClientCursedEnergy.hasPower()
                && ClientCombat.inStance(mc.player) && mc.player.getOffhandItem().isEmpty()
                && mc.options.keyUse.isDown() && !blockInteraction();
    }

    /** Right-click goes to the block instead of the item use; attacks are suppressed while blocking. */
    @SubscribeEvent
    public static void interaction(InputEvent.InteractionKeyMappingTriggered e) {
        // When the use key goes to a block while a block request is live, a release is sent first
        // and requested is cleared.
        if (e.isUseItem() && blockInteraction() && requested) {
            requested = false;
            ClientPacketDistributor.sendToServer(new CombatBlockActionPayload(false), new CustomPacketPayload[0]);
        }
        if (e.isUseItem() && wants()) {
            // Blocks the item use and the hand swing while a block is wanted.
            e.setCanceled(true);
            e.setSwingHand(false);
        }
        if (e.isAttack() && Minecraft.getInstance().player != null
                && active(Minecraft.getInstance().player)) {
            e.setCanceled(true); e.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            reset();
            return;
        }
        boolean held = wants();
        // Sends only when the held state changes, so a held key is not resent every tick.
        if (held != requested) {
            requested = held;
            ClientPacketDistributor.sendToServer(new CombatBlockActionPayload(held), new CustomPacketPayload[0]);
        }
        // Entries not refreshed for over 60 ticks are dropped; active() already ignores them after
        // 40.
        STATES.entrySet().removeIf(value -> mc.level.getGameTime() - value.getValue().seen > 60L);
    }

    public static void reset() { STATES.clear(); requested = false; }

    private ClientCombatBlock() {}
}
