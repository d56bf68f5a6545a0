/*
 * Plays client-side looping sounds and music for technique entities, scanning rendered entities
 * each unpaused client tick. Entity loops are keyed as "kind:entityId" in a static map so each
 * starts once; every Loop runs a driver lambda per tick that sets target gain, pitch and position,
 * and eases its volume toward that target until it stops. Domain, shrine and Purple music use
 * Track instances with linear fades shaped by a smoothstep, and the Nuclear Purple theme uses its
 * own envelope. All state is static and is reset by stopAll whenever the client level changes or
 * the player logs out.
 */
package com.valmetra.client;

import com.valmetra.domain.DomainRules;
import com.valmetra.entity.BloodBeamEntity;
import com.valmetra.entity.BlueEntity;
import com.valmetra.entity.FistBlueEntity;
import com.valmetra.entity.MaxElephantEntity;
import com.valmetra.entity.NuclearPurpleEntity;
import com.valmetra.entity.PurpleEntity;
import com.valmetra.entity.RedEntity;
import com.valmetra.entity.RikaLoveBeamEntity;
import com.valmetra.entity.ShrineEntity;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.sound.ModSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side continuous sounds for techniques: entity-driven loops whose driver sets target gain,
 * pitch and position, plus domain, shrine and Purple music and the Nuclear Purple theme.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class TechniqueSounds {
    /**
     * Static holder only; it is never instantiated.
     */
    private TechniqueSounds() {
    }

    /** Entities farther than this get no continuous loop. */
    private static final double LOOP_RANGE = 96.0;
    /** Range within which a Nuclear Purple starts its theme. */
    private static final double THEME_RANGE = 220.0;

    /**
     * Keys are "kind:entityId"; a key's presence is what stops ensure from starting the same loop
     * twice, and the tick's pruning step removes entries.
     */
    private static final Map<String, Loop> LOOPS = new HashMap<>();
    /**
     * Ids of Nuclear Purples that already triggered the theme; after the 64-entry clear, a nuke
     * still in range calls startTheme again, which extends a playing theme.
     */
    private static final Set<Integer> NUKES_SEEN = new HashSet<>();
    private static final double PURPLE_MUSIC_RANGE = 64.0;
    /**
     * Ids of Purples that already triggered their music, bounded the same way as NUKES_SEEN.
     */
    private static final Set<Integer> PURPLE_MUSIC_SEEN = new HashSet<>();
    /**
     * The Purple theme currently playing, or null once it has stopped and been cleared by
     * tickPurpleMusic.
     */
    private static Track purpleMusic;
    /**
     * The Purple whose removal starts the fade-out countdown in tickPurpleMusic.
     */
    private static PurpleEntity purpleMusicSource;
    /**
     * Ticks the source Purple has been missing; reset whenever a Purple takes over the track.
     */
    private static int purpleGoneTicks;
    /**
     * Whether purpleMusic is the amplified theme; only consulted while purpleMusic is non-null.
     */
    private static boolean purpleMusicAmplified;
    /** Ticks after the domain intro starts before the theme loop joins. */
    private static final int DOMAIN_INTRO_TICKS = 101;
    /**
     * Entity id of the domain whose music is active, or -1 when the player is in no domain.
     */
    private static int musicDomainId = -1;
    private static Track shrineMusic;
    private static int musicShrineId = -1;
    /**
     * Tick stamp used for the 40-tick grace before shrine music counts as having died.
     */
    private static long shrineMusicStarted;

    /** Intro and loop tracks of the current domain's music. */
    private static Track domainIntro;
    private static Track domainLoop;
    /**
     * Tick stamp that times the intro-to-loop handover in tickDomainMusic.
     */
    private static long domainIntroStarted;

    /**
     * A single shared theme instance, extended rather than duplicated by further nukes.
     */
    private static NukeTheme theme;
    /**
     * Compared by identity each tick to detect joining, leaving or switching worlds.
     */
    private static ClientLevel lastLevel;
    /**
     * Advances only on unpaused ticks with a level and player, so the grace periods measured
     * against it pause with the game.
     */
    private static long clientTicks;

    /**
     * Per-tick driver: picks the domain and shrine containing the player, starts loops and music
     * for entities in range, prunes dead loops, then advances the music state machines.
     */
    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Checked before the null test so that leaving a world, when the level becomes null, also
        // silences everything once.
        if (level != lastLevel) {
            stopAll();
            lastLevel = level;
        }
        if (level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        clientTicks++;
        // Distances are measured from the player's position at the feet, while containment tests
        // use the eye position.
        Vec3 eye = mc.player.position();
        SoundManager manager = mc.getSoundManager();
        UnlimitedVoidEntity localDomain = null;
        ShrineEntity localShrine = null;
        // When several shrines or domains contain the player, the last one visited in this loop
        // wins.
        for (Entity entity : level.entitiesForRendering()) {
            double dist2 = entity.position().distanceToSqr(eye);
            if (entity instanceof ShrineEntity shrine) {
                if (!shrine.isRemoved() && !shrine.closing() && !shrine.casting()
                        && shrine.contains(mc.player.getEyePosition())) {
                    localShrine = shrine;
                }
                continue;
            }
            if (entity instanceof UnlimitedVoidEntity domain) {
                // Domains are handled before the range check: their ambience is heard anywhere inside.
                if (!domain.isRemoved() && !domain.closing() && domain.contains(mc.player.getEyePosition())) {
                    localDomain = domain;
                    if (domain.voidType()) {
                        ensure("domain_hum:" + domain.getId(), () -> spaceHum(domain));
                    }
                    // The volcanic loops start only after age 40, which is where volcanicAmbient's
                    // 20-tick ramp begins.
                    if (domain.ironMountain() && domain.age() > 40) {
                        ensure("jogo_fire:" + domain.getId(), () -> volcanicAmbient(domain, false));
                        ensure("jogo_lava:" + domain.getId(), () -> volcanicAmbient(domain, true));
                    }
                }
                continue;
            }
            // No continue here, so a Purple also falls through to the charge or flight loop branch
            // further down when within LOOP_RANGE.
            if (entity instanceof PurpleEntity purpleEntity) {
                // The theme starts once per Purple within range: a 200% Purple once fired or cast
                // for 40 ticks, any other while casting.
                if ((purpleEntity.is200()
                        ? purpleEntity.isFired()
                                || purpleEntity.isCasting() && purpleEntity.castAge(0) >= 40
                        : purpleEntity.isCasting())
                        && dist2 < PURPLE_MUSIC_RANGE * PURPLE_MUSIC_RANGE
                        && PURPLE_MUSIC_SEEN.add(purpleEntity.getId())) {
                    startPurpleMusic(mc, purpleEntity);
                }
            }
            // Each Nuclear Purple within range starts (or extends) the theme once.
            if (entity instanceof NuclearPurpleEntity nuke) {
                if (dist2 < THEME_RANGE * THEME_RANGE && NUKES_SEEN.add(nuke.getId())) {
                    startTheme(mc);
                }
                continue;
            }
            if (dist2 > LOOP_RANGE * LOOP_RANGE) {
                continue;
            }
            // Fist variants of Blue get no loop from this scan.
            if (entity instanceof BlueEntity blue) {
                if (!(blue instanceof FistBlueEntity)) {
                    ensure("blue:" + blue.getId(), () -> blueLoop(blue));
                }
            } else if (entity instanceof RedEntity red) {
                ensure("red:" + red.getId(), () -> redLoop(red));
            } else if (entity instanceof MaxElephantEntity elephant) {
                // The loop is restartable: once firing stops its driver fades it out, the pruning
                // step removes it, and the next firing starts a new one.
                if (elephant.firing()) {
                    ensure("elephant_water:" + elephant.getId(), () -> {
                        Loop loop = new Loop(SoundEvents.WATER_AMBIENT, elephant, true, 0.20F, 0.22F, l -> {
                            l.moveTo(elephant.trunkOrigin(1.0F));
                            l.target = !elephant.isRemoved() && elephant.firing() ? 0.65F : 0.0F;
                            l.targetPitch = 0.8F;
                        });
                        return loop;
                    });
                }
            } else if (entity instanceof RikaLoveBeamEntity love) {
                if (!love.closing()) {
                    // Charge and fire use different keys; at age 141 the charge driver sees itself
                    // inactive and fades out while the fire loop starts.
                    if (love.age() <= 140) {
                        ensure("love_charge:" + love.getId(), () -> pureLoveLoop(love, true));
                    } else {
                        ensure("love_fire:" + love.getId(), () -> pureLoveLoop(love, false));
                    }
                }
            } else if (entity instanceof BloodBeamEntity blood) {
                if (blood.age() > 20 && !blood.closing()) {
                    ensure("blood:" + blood.getId(), () -> bloodFlow(blood));
                }
            } else if (entity instanceof PurpleEntity purple) {
                if (purple.isCasting()) {
                    ensure("purple_charge:" + purple.getId(), () -> purpleCharge(purple));
                } else {
                    ensure("purple_flight:" + purple.getId(), () -> purpleFlight(purple));
                }
            } else if (entity instanceof Player player && player.isAlive()) {
                // A single loop covers both healing modes; rctFire picks the volume from whichever
                // is active.
                if (ClientRct.isActive(player) || ClientAutoRct.healing(player)) {
                    ensure("rct:" + player.getId(), () -> rctFire(player));
                }
                if (ClientFists.isActive(player)) {
                    ensure("fists:" + player.getId(), () -> fistHum(player));
                }
            }
        }
        // Restartable loops are dropped once stopped so ensure can start them again; a stopped
        // non-restartable loop stays until its entity is removed, which keeps its key blocked for
        // that entity.
        LOOPS.values().removeIf(loop -> {
            // A loop the sound engine dropped without it being stopped is removed after a
            // 10-tick grace period.
            boolean externallyStopped = !loop.isStopped()
                    && !manager.isActive(loop)
                    && clientTicks - loop.created > 10;
            if (externallyStopped) {
                manager.stop(loop);
                return true;
            }
            // Example: a stopped Red loop whose entity still exists stays in the map, so no second
            // Red loop starts for that id.
            return loop.isStopped() && (loop.restartable || loop.entity.isRemoved());
        });
        // Bound the per-entity theme dedup sets.
        if (NUKES_SEEN.size() > 64) {
            NUKES_SEEN.clear();
        }
        if (PURPLE_MUSIC_SEEN.size() > 64) {
            PURPLE_MUSIC_SEEN.clear();
        }
        // The music ticks run after the scan because they take the domain and shrine chosen above,
        // null when the player is in none.
        tickDomainMusic(mc, localDomain);
        tickShrineMusic(mc, localShrine);
        tickPurpleMusic(mc);
    }

    @SubscribeEvent
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        stopAll();
    }

    /**
     * The factory runs only for a missing key; the Loop constructor already ran its driver once,
     * and created is stamped before play so the pruning grace period counts from here.
     */
    private static void ensure(String key, Supplier<Loop> factory) {
        if (LOOPS.containsKey(key)) {
            return;
        }
        Loop loop = factory.get();
        loop.created = clientTicks;
        LOOPS.put(key, loop);
        Minecraft.getInstance().getSoundManager().play(loop);
    }

    /**
     * Stops every sound at once without fading and clears all dedup state, so whatever is still
     * present next tick starts fresh.
     */
    private static void stopAll() {
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        for (Loop loop : LOOPS.values()) {
            manager.stop(loop);
        }
        LOOPS.clear();
        NUKES_SEEN.clear();
        PURPLE_MUSIC_SEEN.clear();
        for (Track track : new Track[] {purpleMusic, domainIntro, domainLoop, shrineMusic}) {
            if (track != null) {
                manager.stop(track);
            }
        }
        purpleMusic = null;
        purpleMusicSource = null;
        domainIntro = null;
        domainLoop = null;
        musicDomainId = -1;
        shrineMusic = null;
        musicShrineId = -1;
        if (theme != null) {
            manager.stop(theme);
            theme = null;
        }
    }

    /**
     * The charge flag picks both the sound and which half of the 140-tick timeline counts as
     * active, so each instance fades out once the beam leaves its phase.
     */
    private static Loop pureLoveLoop(RikaLoveBeamEntity love, boolean charge) {
        return new Loop(charge ? ModSounds.PURE_LOVE_CHARGE.get() : ModSounds.PURE_LOVE_LOOP.get(),
                love, false, 0.14F, 0.22F, loop -> {
            boolean active = !love.isRemoved() && !love.closing() && (love.age() <= 140) == charge;
            // Charge volume and pitch follow the same 0..140 tick clock as the charge phase.
            float progress = Mth.clamp(love.age() / 140.0F, 0.0F, 1.0F);
            // Example: at age 70 progress is 0.5, giving a charge target of 0.34 and pitch 0.90;
            // firing holds 0.58 with a small sine wobble around pitch 0.96.
            loop.target = active ? charge ? 0.22F + 0.24F * progress : 0.58F : 0.0F;
            loop.targetPitch = charge
                    ? 0.72F + 0.36F * progress
                    : 0.96F + 0.018F * (float) Math.sin(love.visualAge(0.0F) * 0.13F);
            // While charging the sound sits at the origin; while firing, at the beam point
            // nearest the camera.
            Vec3 origin = love.visualOrigin(1.0F);
            Vec3 direction = love.visualDirection(1.0F);
            Entity camera = Minecraft.getInstance().getCameraEntity();
            Vec3 eye = camera == null ? origin : camera.getEyePosition();
            // The eye offset is projected onto the beam direction and clamped between the origin
            // and the beam length, so the sound slides along the beam to stay level with the
            // camera.
            double along = charge ? 0.0
                    : Mth.clamp(eye.subtract(origin).dot(direction), 0.0, love.visualLength(1.0F));
            loop.moveTo(origin.add(direction.scale(along)));
        });
    }

    /**
     * Example: a 3-block beam places the sound 1.2 blocks out; a 10-block beam is capped at 2.
     */
    private static Loop bloodFlow(BloodBeamEntity blood) {
        return new Loop(ModSounds.BLOOD_FLOW_LOOP.get(), blood, false, 0.25F, 0.22F, loop -> {
            loop.target = !blood.isRemoved() && !blood.closing() ? 0.58F : 0.0F;
            // Pitch wobbles by at most 0.035 around 0.96, following the beam's age.
            loop.targetPitch = 0.96F + 0.035F * (float) Math.sin(blood.age() * 0.14F);
            // The sound sits a short way along the beam, at most 2 blocks from its start.
            loop.moveTo(blood.position().add(blood.direction().scale(Math.min(2.0, blood.beamLength() * 0.4))));
        });
    }

    /**
     * The amplified flag is read once here, and the key does not include it, so this loop keeps
     * its sound and base volume even if the flag later changes.
     */
    private static Loop blueLoop(BlueEntity blue) {
        boolean amplified = blue.isAmplified();
        float base = amplified ? 0.90F : 0.70F;
        float pitch = amplified ? 0.95F : 1.0F;
        return new Loop(amplified ? ModSounds.BLUE_AMPLIFIED_LOOP.get() : ModSounds.BLUE_LOOP.get(),
                blue, false, 0.10F, 0.10F, loop -> {
            if (blue.isRemoved()) {
                loop.target = 0.0F;
                return;
            }
            // Swells with the form and fades and drops in pitch as it collapses.
            float collapse = blue.getCollapseProgress(1.0F);
            // Example: unamplified, fully formed, half collapsed gives 0.70 × 1 × 0.5 = 0.35
            // volume and pitch 0.85.
            loop.target = base * blue.getFormProgress(1.0F) * (1.0F - collapse);
            loop.targetPitch = pitch * (1.0F - 0.30F * collapse);
            loop.moveTo(blue.getCenter());
        });
    }

    /**
     * Held Reds ramp in by tickCount; released Reds play at base volume and pitch raised by 12%.
     */
    private static Loop redLoop(RedEntity red) {
        boolean amplified = red.isAmplified();
        float base = amplified ? 0.85F : 0.65F;
        float pitch = amplified ? 0.90F : 1.0F;
        return new Loop(amplified ? ModSounds.RED_AMPLIFIED_LOOP.get() : ModSounds.RED_LOOP.get(),
                red, false, 0.15F, 0.15F, loop -> {
            if (red.isRemoved()) {
                loop.target = 0.0F;
                return;
            }
            if (red.isHeld()) {
                // While held, volume and pitch ramp up over the first 8 ticks.
                float charge = Math.min(1.0F, red.tickCount / 8.0F);
                loop.target = base * (0.50F + 0.50F * charge);
                loop.targetPitch = pitch * (0.90F + 0.10F * charge);
            } else {
                loop.target = base;
                loop.targetPitch = pitch * 1.12F;
            }
            loop.moveTo(red.getCenter());
        });
    }

    /**
     * Volume and pitch rise with tickCount over the stats' cast length; once casting ends the
     * driver fades this loop out.
     */
    private static Loop purpleCharge(PurpleEntity purple) {
        boolean amplified = purple.isAmplified();
        float base = amplified ? 0.90F : 0.75F;
        return new Loop(ModSounds.PURPLE_CHARGE_LOOP.get(),
                purple, false, 0.10F, 0.12F, loop -> {
            if (purple.isRemoved() || !purple.isCasting()) {
                loop.target = 0.0F;
                return;
            }
            // Example: castTicks 40 at tickCount 20 gives p 0.5, so an unamplified target of 0.75
            // × 0.675 ≈ 0.51 and pitch 0.925.
            float p = Mth.clamp(purple.tickCount / (float) purple.stats().castTicks(), 0.0F, 1.0F);
            loop.target = base * (0.35F + 0.65F * p);
            loop.targetPitch = amplified ? 0.55F + 0.50F * p : 0.65F + 0.55F * p;
            loop.moveTo(purple.getCenter());
        });
    }

    /**
     * Steady volume and pitch while fired; any other state fades it out.
     */
    private static Loop purpleFlight(PurpleEntity purple) {
        boolean amplified = purple.isAmplified();
        float base = amplified ? 0.90F : 0.80F;
        float pitch = amplified ? 0.80F : 1.0F;
        return new Loop(ModSounds.PURPLE_FLIGHT_LOOP.get(),
                purple, false, 0.25F, 0.08F, loop -> {
            if (purple.isRemoved() || !purple.isFired()) {
                loop.target = 0.0F;
                return;
            }
            loop.target = base;
            loop.targetPitch = pitch;
            loop.moveTo(purple.getCenter());
        });
    }

    /**
     * Restartable, so it can return each time healing resumes; manual healing plays louder (0.26)
     * than automatic (0.12).
     */
    private static Loop rctFire(Player player) {
        return new Loop(ModSounds.RCT_FIRE_LOOP.get(), player, true, 0.08F, 0.08F, loop -> {
            loop.target = player.isRemoved() ? 0.0F
                    : ClientRct.isActive(player) ? 0.26F
                    : ClientAutoRct.healing(player) ? 0.12F : 0.0F;
            loop.targetPitch = 1.00F;
            // Follows the player's chest.
            loop.moveTo(ClientRct.chestPoint(player, 1.0F));
        });
    }

    /**
     * Kept very quiet at 0.025 and placed one block above the player's feet.
     */
    private static Loop fistHum(Player player) {
        return new Loop(ModSounds.BLUE_FIST_LOOP.get(), player, true, 0.035F, 0.04F, loop -> {
            loop.target = !player.isRemoved() && ClientFists.isActive(player) ? 0.025F : 0.0F;
            loop.targetPitch = 1.00F;
            loop.moveTo(player.position().add(0, 1.0, 0));
        });
    }

    /**
     * Made ambient after construction, so the entity position the constructor set is reset to a
     * listener-relative origin and later moveTo calls do nothing.
     */
    private static Loop spaceHum(UnlimitedVoidEntity domain) {
        Loop loop = new Loop(ModSounds.SPACE_HUM_LOOP.get(), domain, true, 0.05F, 0.04F, l -> {
            Minecraft mc = Minecraft.getInstance();
            boolean inside = mc.player != null && !domain.isRemoved() && !domain.closing()
                    && domain.contains(mc.player.getEyePosition());
            float age = domain.age(1.0F);
            // Follows the domain's cosmos fade, but never drops below 15%.
            l.target = inside
                    ? 0.60F * Math.max(0.15F, DomainRules.cosmos(age)) : 0.0F;
            l.targetPitch = 1.00F;
        });
        loop.makeAmbient();
        return loop;
    }

    /**
     * Uses the AMBIENT source instead of the PLAYERS default the other loops use.
     */
    private static Loop volcanicAmbient(UnlimitedVoidEntity domain, boolean lava) {
        return new Loop(lava ? SoundEvents.LAVA_AMBIENT : SoundEvents.FIRE_AMBIENT,
                domain, true, 0.06F, 0.12F, loop -> {
            Minecraft mc = Minecraft.getInstance();
            boolean inside = mc.player != null && !domain.isRemoved() && !domain.closing()
                    && domain.contains(mc.player.getEyePosition());
            loop.target = inside
                    ? (lava ? 0.14F : 0.22F) * Mth.clamp((domain.age() - 40) / 20.0F, 0.0F, 1.0F)
                    : 0.0F;
            loop.targetPitch = 1.0F;
            // Plays just below the viewer's eyes rather than at the domain.
            if (mc.player != null) {
                loop.moveTo(mc.player.getEyePosition().add(0.0, -1.0, 0.0));
            }
        }, SoundSource.AMBIENT);
    }

    @SuppressWarnings("null")
    private static void tickDomainMusic(Minecraft mc, UnlimitedVoidEntity inside) {
        SoundManager manager = mc.getSoundManager();
        if (inside != null) {
            if (inside.selfEmbodiment()) {
                // Self-embodiment plays only its ambience loop, from domain age 85 on.
                if (inside.getId() != musicDomainId) {
                    fadeOutDomainMusic();
                    mc.getMusicManager().stopPlaying();
                    musicDomainId = inside.getId();
                }
                if (domainLoop == null && inside.age() >= 85) {
                    domainLoop = new Track(ModSounds.MAHITO_DOMAIN_AMBIENCE.get(), true, 0.44F);
                    manager.play(domainLoop);
                }
                return;
            }
            if (inside.getId() != musicDomainId) {
                // New domain entered: fade out the previous domain's music.
                fadeOutDomainMusic();
                mc.getMusicManager().stopPlaying();
                musicDomainId = inside.getId();
                // With both tracks nulled, later ticks reach the domainLoop == null branch but
                // find no intro, so nothing starts for these domains.
                if (inside.ironMountain() || inside.shadowGarden()) {
                    // These domains play no theme music.
                    domainIntro = null;
                    domainIntroStarted = clientTicks;
                    return;
                }
                if (inside.mutualLove()) {
                    // This loop is not made instant, so it fades in over 8 ticks.
                    domainLoop = new Track(ModSounds.DOMAIN_THEME_LOOP.get(), true, 0.30F);
                    manager.play(domainLoop);
                    domainIntro = null;
                    domainIntroStarted = clientTicks;
                    return;
                }
                // The intro starts at full volume; the theme loop joins later.
                domainIntro = new Track(inside.hometown()
                        ? ModSounds.YUJI_DOMAIN_VOICE.get()
                        : ModSounds.DOMAIN_THEME_INTRO.get(),
                        false, inside.hometown() ? 0.70F : 0.85F).instant();
                domainIntroStarted = clientTicks;
                manager.play(domainIntro);
            } else if (domainLoop == null) {
                // The theme loop starts once the intro has run its length or stopped playing.
                if (domainIntro != null
                        && (clientTicks - domainIntroStarted
                                >= (inside.hometown() ? 80 : DOMAIN_INTRO_TICKS)
                                || clientTicks - domainIntroStarted > 10 && !manager.isActive(domainIntro))) {
                    domainLoop = new Track(ModSounds.DOMAIN_THEME_LOOP.get(), true,
                            inside.hometown() ? 0.25F : 0.85F);
                    manager.play(domainLoop);
                }
            }
        } else if (musicDomainId != -1) {
            fadeOutDomainMusic();
            musicDomainId = -1;
        }
    }

    @SuppressWarnings("null")
    private static void tickShrineMusic(Minecraft mc, ShrineEntity inside) {
        if (inside != null) {
            SoundManager manager = mc.getSoundManager();
            boolean died = shrineMusic != null && clientTicks - shrineMusicStarted > 40L
                    && !manager.isActive(shrineMusic);
            if (inside.getId() != musicShrineId || shrineMusic == null
                    || shrineMusic.isStopped() || died) {
                // Music that is not playing after 40 ticks is restarted.
                if (died) {
                    manager.stop(shrineMusic);
                }
                // The replaced track fades over 40 ticks while the new one fades in over 8.
                if (shrineMusic != null) {
                    shrineMusic.fadeOut(40);
                }
                mc.getMusicManager().stopPlaying();
                musicShrineId = inside.getId();
                shrineMusic = new Track(ModSounds.SHRINE_THEME.get(), true, 0.85F);
                shrineMusicStarted = clientTicks;
                manager.play(shrineMusic);
            }
        } else if (shrineMusic != null) {
            // Leaving the shrine fades out over 60 ticks, and the id resets so re-entering starts
            // fresh.
            shrineMusic.fadeOut(60);
            shrineMusic = null;
            musicShrineId = -1;
        }
    }

    /** Fade out and forget the domain's intro and loop tracks. */
    private static void fadeOutDomainMusic() {
        // Nulling both fields lets the faded tracks finish on their own, since each Track stops
        // itself once silent.
        if (domainIntro != null) {
            domainIntro.fadeOut(100);
        }
        if (domainLoop != null) {
            // The self-embodiment ambience fades out faster than the theme.
            boolean embodiment = domainLoop.getIdentifier().equals(
                    ModSounds.MAHITO_DOMAIN_AMBIENCE.get().location());
            domainLoop.fadeOut(embodiment ? 32 : 100);
        }
        domainIntro = null;
        domainLoop = null;
    }

    /**
     * Called only once per Purple id, from the entity scan.
     */
    private static void startPurpleMusic(Minecraft mc, PurpleEntity purple) {
        boolean amplified = purple.isAmplified();
        // A playing theme is kept and handed to the new Purple unless an amplified Purple
        // replaces a normal theme.
        if (purpleMusic != null && !purpleMusic.isStopped()
                && mc.getSoundManager().isActive(purpleMusic) && (purpleMusicAmplified || !amplified)) {
            purpleMusicSource = purple;
            purpleGoneTicks = 0;
            return;
        }
        if (purpleMusic != null) {
            purpleMusic.fadeOut(40);
        }
        mc.getMusicManager().stopPlaying();
        purpleMusic = new Track(amplified ? ModSounds.AMPLIFIED_PURPLE_THEME.get()
                : ModSounds.PURPLE_THEME.get(), false, 0.85F).instant();
        purpleMusicAmplified = amplified;
        purpleMusicSource = purple;
        purpleGoneTicks = 0;
        mc.getSoundManager().play(purpleMusic);
    }

    /**
     * Clears finished tracks and counts ticks while the source is missing.
     */
    private static void tickPurpleMusic(Minecraft mc) {
        if (purpleMusic == null) {
            return;
        }
        if (purpleMusic.isStopped()) {
            purpleMusic = null;
            purpleMusicSource = null;
            return;
        }
        // Fade the theme out once its source has been gone for 20 ticks.
        if ((purpleMusicSource == null || purpleMusicSource.isRemoved()) && ++purpleGoneTicks == 20) {
            purpleMusic.fadeOut(100);
        }
    }

    /** A non-positional music track with fade-in and fade-out. */
    static final class Track extends AbstractTickableSoundInstance {
        private float level;
        private float target;
        private float fadeStep;
        private boolean fading;
        private final float peak;

        Track(SoundEvent sound, boolean looping, float volume) {
            super(sound, SoundSource.RECORDS, SoundInstance.createUnseededRandom());
            this.looping = looping;
            this.delay = 0;
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.x = 0.0;
            this.y = 0.0;
            this.z = 0.0;
            this.target = volume;
            this.peak = volume;
            this.level = 0.0F;
            this.volume = 0.0F;
            // With level starting at zero, this fades in over 8 ticks.
            this.fadeStep = volume / 8.0F;
        }

        /** Start at full volume instead of fading in. */
        Track instant() {
            this.level = this.target;
            this.volume = this.peak;
            return this;
        }

        /** Fade to silence over the given ticks, then stop. */
        void fadeOut(int ticks) {
            if (!this.fading) {
                this.fading = true;
                this.fadeStep = Math.max(this.level, 0.01F) / Math.max(1, ticks);
                this.target = 0.0F;
            }
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            if (this.level < this.target) {
                this.level = Math.min(this.target, this.level + this.fadeStep);
            } else if (this.level > this.target) {
                this.level = Math.max(this.target, this.level - this.fadeStep);
            }
            // Smoothstep curve over the linear fade level.
            float k = this.peak > 0.0F ? Mth.clamp(this.level / this.peak, 0.0F, 1.0F) : 0.0F;
            this.volume = this.peak * k * k * (3.0F - 2.0F * k);
            // Only a requested fade stops the track; silence while fading in does not.
            if (this.fading && this.level <= 0.0F) {
                stop();
            }
        }
    }

    /**
     * A looping positional sound tied to an entity; its volume approaches the driver's target by a
     * fixed fraction each tick, attack while rising and release while falling.
     */
    static final class Loop extends AbstractTickableSoundInstance {
        /**
         * Checked for silence before playing and for removal during pruning.
         */
        final Entity entity;
        /**
         * Tells pruning to drop this loop as soon as it stops, so ensure can start it again under
         * the same key.
         */
        final boolean restartable;
        private final Driver driver;
        private final float attack;
        private final float release;

        /** Desired gain and pitch, set by the driver each tick. */
        float target;
        float targetPitch = 1.0F;
        /**
         * Client tick of creation, stamped by ensure for the pruning grace period.
         */
        long created;

        /**
         * Ticks played, used to keep the loop from stopping in its first two ticks.
         */
        private int age;
        private float level;
        private boolean ambient;

        interface Driver {
            void update(Loop loop);
        }

        /**
         * Defaults to the PLAYERS sound source.
         */
        Loop(SoundEvent sound, Entity entity, boolean restartable, float attack, float release,
                Driver driver) {
            this(sound, entity, restartable, attack, release, driver, SoundSource.PLAYERS);
        }

        Loop(SoundEvent sound, Entity entity, boolean restartable, float attack, float release,
                Driver driver, SoundSource source) {
            super(sound, source, SoundInstance.createUnseededRandom());
            this.entity = entity;
            this.restartable = restartable;
            this.attack = attack;
            this.release = release;
            this.driver = driver;
            looping = true;
            delay = 0;
            volume = 0.0F;
            attenuation = SoundInstance.Attenuation.LINEAR;
            relative = false;
            // The driver runs once before play so pitch and position are set on the first frame;
            // when it sets no position, the entity's position is used.
            driver.update(this);
            pitch = Mth.clamp(targetPitch, 0.5F, 2.0F);
            if (x == 0.0 && y == 0.0 && z == 0.0) {
                moveTo(entity.position());
            }
        }

        /** Make the loop non-positional, played relative to the listener without attenuation. */
        void makeAmbient() {
            ambient = true;
            relative = true;
            attenuation = SoundInstance.Attenuation.NONE;
            x = 0.0;
            y = 0.0;
            z = 0.0;
        }

        /** Move the sound source; ignored for ambient loops. */
        void moveTo(Vec3 position) {
            if (ambient) {
                return;
            }
            x = position.x;
            y = position.y;
            z = position.z;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public boolean canPlaySound() {
            return !this.entity.isSilent();
        }

        @Override
        public void tick() {
            this.age++;
            this.driver.update(this);
            // Example: attack 0.10 toward 0.7 from zero gives 0.07, then 0.133; release 0.22 from
            // 0.58 toward zero gives 0.452, and the extra 0.004 step below makes it 0.448.
            this.level += (this.target - this.level) * (this.target > this.level ? this.attack : this.release);
            if (this.target <= 0.0F) {
                // A fixed linear step on release so the level actually reaches silence.
                this.level = Math.max(0.0F, this.level - 0.0040F);
            }
            this.volume = this.level;
            // Pitch closes 25% of the gap to targetPitch each tick, clamped to 0.5–2.0.
            this.pitch = Mth.clamp(this.pitch + (this.targetPitch - this.pitch) * 0.25F, 0.5F, 2.0F);
            // Stop once faded out, but not during the first ticks.
            if (this.target <= 0.0F && this.level < 0.01F && this.age > 2) {
                stop();
            }
        }
    }

    // --- Nuclear Purple theme -------------------

    private static void startTheme(Minecraft mc) {
        if (theme != null && !theme.isStopped() && mc.getSoundManager().isActive(theme)) {
            theme.extend();
            return;
        }
        if (theme != null) {
            mc.getSoundManager().stop(theme);
        }
        // Stop the background music so it does not play under the theme.
        mc.getMusicManager().stopPlaying();
        theme = new NukeTheme();
        mc.getSoundManager().play(theme);
    }

    /** The Nuclear Purple theme: short fade-in, a hold, then a cosine fade-out. */
    static final class NukeTheme extends AbstractTickableSoundInstance {
        /**
         * Fade in over 8 ticks, hold to age 230, then fade over 120 ticks.
         */
        private static final int FADE_IN = 8;
        private static final int HOLD_UNTIL = 230;
        private static final int FADE_TICKS = 120;

        private int age;
        private int holdUntil = HOLD_UNTIL;

        NukeTheme() {
            super(ModSounds.NUCLEAR_PURPLE_THEME.get(), SoundSource.RECORDS, SoundInstance.createUnseededRandom());
            this.looping = false;
            this.delay = 0;
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.volume = 0.0F;
            this.x = 0.0;
            this.y = 0.0;
            this.z = 0.0;
        }

        /** Keep the theme holding for at least 115 more ticks. */
        void extend() {
            // Example: called at age 200, holdUntil becomes max(230, 315) = 315, so the fade ends
            // at age 435.
            this.holdUntil = Math.max(this.holdUntil, this.age + FADE_TICKS - 5);
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            this.age++;
            float envelope;
            // Ages 1–7 ramp linearly; age 8 is full volume.
            if (this.age < FADE_IN) {
                envelope = this.age / (float) FADE_IN;
            } else if (this.age <= this.holdUntil) {
                envelope = 1.0F;
            } else {
                float t = Math.min(1.0F, (this.age - this.holdUntil) / (float) FADE_TICKS);
                // Example: halfway through the fade, t is 0.5 and the envelope 0.5; it reaches 0
                // at t = 1.
                envelope = 0.5F + 0.5F * Mth.cos(t * (float) Math.PI);
            }
            this.volume = 0.9F * envelope;
            // The stop comes one tick after the envelope has reached zero.
            if (this.age > this.holdUntil + FADE_TICKS) {
                stop();
            }
        }
    }
}
