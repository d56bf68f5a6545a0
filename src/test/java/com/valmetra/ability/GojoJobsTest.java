/*
 * Drives the gojo power's abilities end to end and checks their effects and rules. Each test sends
 * text commands to run (key presses, held keys, ticks, slash commands and player switches). It
 * then checks server state such as entity counts by type name, CursedEnergy, attachment data,
 * health and position, and in a few tests client state or screens. Two tests switch to a second
 * player, Foe, to cast at Dev and then switch back. The tests after the rules marker check
 * cooldowns, energy costs, brain strain locking and how falls are stopped.
 */
package com.valmetra.ability;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.BlueEntity;
import com.valmetra.entity.PurpleEntity;
import com.valmetra.power.ModAttachments;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GojoJobsTest extends Play {
    /**
     * Each test starts from fresh("gojo") and then home(). Tests that change state which outlives
     * them, such as strain attachments or the extra player Foe, undo it themselves before they
     * end.
     */
    @BeforeEach void gojo() {
        fresh("gojo");
        home();
    }

    @Test void blue() {
        // Energy is read before the cast, and the cast must lower it by more than 15.
        float before = CursedEnergy.get(p());
        run("key blue 10");
        assertEquals(1, all("blue").size());
        assertTrue(CursedEnergy.get(p()) < before - 15);
    }

    @Test void amplifiedBlue() {
        LivingEntity z = zombie(6);
        run("key shift+blue 30");
        assertEquals(1, all("amplified_blue").size());
        // Passes if the zombie took any damage or its z dropped below 5.5, so either the pull or
        // the hit counts.
        assertTrue(z.getHealth() < z.getMaxHealth() || z.getZ() < 5.5, "zombie not pulled or hurt");
    }

    @Test void red() {
        LivingEntity z = zombie(10);
        run("key red 10");
        run("tick 20");
        // Twenty ticks after the cast, the zombie must be dead, dying or hurt.
        assertTrue(z.isDeadOrDying() || z.getHealth() < z.getMaxHealth());
        // Fails only when no red_burst and no red entity exists, so either form of Red is
        // accepted.
        assertFalse(all("red_burst").isEmpty() && all("red").isEmpty());
    }

    @Test void redThrowsAPlayerWhoLandsOnce() {
        var dev = p();
        // Foe is looked up first because earlier tests leave it joined and only move it away, so
        // join runs only on the first use.
        var foe = host.server().getPlayerList().getPlayerByName("Foe");
        if (foe == null) foe = join("Foe", 0.5, 8.5);
        foe.setPos(0.5, 64, 8.5);
        // Commands after "as Foe" act as Foe until "as Dev". Foe gets the gojo power, every unlock
        // and cleared cooldowns before it casts Red.
        run("as Foe");
        run("/power gojo");
        run("/unlockall");
        run("/power resetcooldowns");
        run("look 180 0");
        run("key red 10");
        run("as Dev");
        // Ticks one at a time, for at most 20 ticks, until Dev's upward speed reaches 0.5, so the
        // push is read at the moment of the throw.
        for (int i = 0; i < 20 && dev.getDeltaMovement().y < 0.5; i++) run("tick 1");
        // Red's push, thrown away from the burst: its horizontal and lift factors, whatever the distance
        var push = dev.getDeltaMovement();
        assertTrue(push.z < -1, "not thrown back: " + push);
        // The expected ratio is 0.62 × 1.33 / (0.42 × 1.22) = 0.8246 / 0.5124 ≈ 1.609. Horizontal
        // speed over lift must match this to 1e-6, so changing either factor of the push breaks
        // the test.
        assertEquals(0.62 * 1.33 / (0.42 * 1.22), push.horizontalDistance() / push.y, 1e-6);
        int hurts = 0;
        float health = dev.getHealth();
        // Runs up to 60 ticks until Dev is on the ground past z -5, counting each tick on which
        // health fell. Exactly one drop, the landing, is allowed.
        for (int i = 0; i < 60 && !(dev.onGround() && dev.getZ() < -5); i++) {
            run("tick 1");
            if (dev.getHealth() < health) hurts++;
            health = dev.getHealth();
        }
        assertEquals(1, hurts, "the landing's fall");
        var landed = dev.position();
        // For 60 more ticks Dev must lose no health, stay at y 64 and stay within 3 blocks of the
        // landing spot, which shows the burst does not throw Dev twice.
        for (int i = 0; i < 60; i++) {
            run("tick 1");
            assertTrue(dev.getHealth() >= health, "hurt again after the landing");
            assertEquals(64.0, dev.getY(), 1e-6, "thrown again after the landing");
            assertTrue(dev.position().distanceTo(landed) < 3, "Dev at " + dev.position() + ", landed at " + landed);
        }
        // Foe loses its power and is moved out to z -40 but stays joined, which is why the lookup
        // at the start of the test can find it.
        run("/power remove Foe");
        foe.setPos(0.5, 64, -40);
    }

    @Test void purple() {
        run("key purple 5");
        run("tick 5");
        // The plain purple key gives variant 0. The test below expects variant 2 from world_slash.
        assertEquals(0, ((PurpleEntity) all("purple").get(0)).variant());
    }

    @Test void purple200() {
        run("key world_slash");
        run("tick 5");
        assertEquals(2, ((PurpleEntity) all("purple").get(0)).variant());
    }

    @Test void infinity() {
        run("key infinity");
        assertTrue(AbilityManager.hasInfinity(p()));
        LivingEntity z = zombie(2);
        float h = p().getHealth();
        // A direct 6-damage mob attack with Infinity on must leave health exactly unchanged.
        p().hurtServer(p().level(), p().level().damageSources().mobAttack(z), 6);
        assertEquals(h, p().getHealth());
        run("key infinity");
        assertFalse(AbilityManager.hasInfinity(p()));
    }

    @Test void brainOverload() {
        run("key infinity");
        run("tick 20");
        int strain = p().getData(ModAttachments.BRAIN_STRAIN);
        // Twenty ticks of Infinity must build at least 1000 strain, which is at least 50 per tick
        // on average.
        assertTrue(strain >= 1000, "strain " + strain);
        run("key infinity");
        run("tick 5");
        // Once Infinity is off, five ticks must lower the strain.
        assertTrue(p().getData(ModAttachments.BRAIN_STRAIN) < strain);
    }

    @Test void sixEyes() {
        LivingEntity z = zombie(5);
        run("key six_eyes");
        assertTrue(SixEyes.active(p()));
        // While Six Eyes is active, cooldown(p(), 80) must return less than the 80 passed in.
        assertTrue(SixEyes.cooldown(p(), 80) < 80);
        run("tick 6");
        // The zombie is fetched from the client level by the server entity's id. The six ticks
        // before this let the marker state reach the client.
        LivingEntity seen = (LivingEntity) host.clientLevel().getEntity(z.getId());
        assertNotNull(com.valmetra.client.SixEyesIndicators.target(seen), "no target marker on the client");
        run("key six_eyes");
        assertFalse(SixEyes.active(p()));
    }

    @Test void unlimitedVoid() {
        LivingEntity z = zombie(6);
        run("key domain");
        run("tick 5");
        // Five ticks after the key, the domain may still be casting or already active. Either way
        // exactly one domain must be registered.
        assertTrue(DomainManager.active(p()) || DomainManager.casting(p()));
        assertEquals(1, DomainManager.domains().size());
        run("tick 100");
        // After 100 more ticks the zombie must be stunned by the domain.
        assertTrue(DomainManager.stunned(z), "the void does not stun");
    }

    @Test void teleport() {
        run("key shift+teleport");
        assertTrue(p().getZ() > 20, "z " + p().getZ());
    }

    @Test void blueDistance() {
        run("hold blue");
        run("tick 5");
        BlueEntity blue = (BlueEntity) all("blue").get(0);
        double d = blue.followDistance();
        run("scroll 1");
        // One scroll step must add 0.5 to the follow distance, so a distance d becomes d + 0.5.
        assertEquals(d + 0.5, blue.followDistance(), 1e-3);
        run("release blue");
    }

    @Test void nuclearPurple() {
        // Blue is held for 15 ticks. Red is then held for 10 ticks while blue is still held, and
        // red is released before blue. Exactly one nuclear_purple must result.
        run("hold shift+blue");
        run("tick 15");
        run("hold shift+red");
        run("tick 10");
        run("release shift+red");
        run("release blue");
        run("tick 5");
        assertEquals(1, all("nuclear_purple").size());
    }

    @Test void sixEyesAppearance() {
        run("key techniques");
        // Click 8 in the techniques screen must open SixEyesAppearanceScreen. Clicks 0, 1 and 4
        // there must leave SIX_EYES_VISIBLE true and SIX_EYES_HEIGHT at 1.
        run("click 8");
        assertTrue(host.minecraft().screen instanceof com.valmetra.client.SixEyesAppearanceScreen);
        run("click 0");
        run("click 1");
        run("click 4");
        assertTrue(p().getData(ModAttachments.SIX_EYES_VISIBLE));
        assertEquals(1, p().getData(ModAttachments.SIX_EYES_HEIGHT));
        run("close");
    }

    @Test void quickDomain() {
        LivingEntity z = zombie(6);
        run("key shift+domain");
        assertTrue(DomainManager.quickStunned(z));
        assertTrue(QuickDomainBoost.active(p()));
        assertTrue(DomainManager.burnout(p()) > 0);
        // Passes if the second press reports a cooldown or if DomainManager already holds a
        // positive cooldown.
        assertTrue(run("key shift+domain").contains("cooldown") || DomainManager.cooldown(p()) > 0);
    }

    @Test void sprintAfterQuickDomainDrawsTheWind() {
        zombie(6);
        run("key shift+domain");
        // Sprint is pressed while forward is held, five ticks run, and forward is released only
        // after that. The checks then need both the server sprint flag and a client wind strength
        // above 0.5.
        run("hold forward");
        run("key sprint");
        run("tick 5");
        run("release forward");
        assertTrue(p().isSprinting(), "the server's player is not sprinting");
        assertTrue(com.valmetra.client.QuickVoidWindOverlay.strength() > 0.5F, "wind " + com.valmetra.client.QuickVoidWindOverlay.strength());
    }

    @Test void quickStep() {
        run("key hotbar.9");
        run("key quick_step");
        run("tick 10");
        assertTrue(p().getZ() > 4, "quick step moved the player to z " + p().getZ());
    }

    @Test void flightByDoubleJump() {
        // Two jump presses in a row must start flight, and the status output must then say flying.
        run("key jump");
        run("key jump");
        assertTrue(p().getAbilities().flying);
        assertTrue(run("status").contains(" flying"));
        run("tick 20");
        assertTrue(p().getY() > 65, "a flyer keeps its height: y " + p().getY());
        // Holding sneak for 40 ticks brings the flyer down, and the landing must end flight.
        run("hold sneak");
        run("tick 40");
        run("release sneak");
        assertFalse(p().getAbilities().flying, "landing ends flight");
    }

    @Test void bluePullsAFallingBlock() {
        run("key hotbar.9");
        run("/summon minecraft:falling_block 3.5 64 6");
        Entity block = all("falling_block").get(0);
        run("key blue 20");
        BlueEntity blue = (BlueEntity) all("blue").get(0);
        // After a 20-tick blue cast, the falling block's distance to the blue entity must be under
        // 1.5.
        assertTrue(block.distanceTo(blue) < 1.5, "block at " + block.position() + ", blue at " + blue.position());
    }

    @Test void bluePullsAPlayer() {
        var dev = p();
        run("join Foe");
        var foe = host.server().getPlayerList().getPlayerByName("Foe");
        foe.setPos(0.5, 64, 8.5);
        run("as Foe");
        run("/power gojo");
        run("/unlockall");
        run("key hotbar.9");
        run("look 180 0");
        run("key blue 5");
        run("as Dev");
        run("tick 20");
        BlueEntity blue = (BlueEntity) all("blue").get(0);
        // Dev must end up past z 1.5 and within 1 block of Foe's blue.
        assertTrue(dev.getZ() > 1.5 && dev.distanceTo(blue) < 1, "Dev at " + dev.position() + ", blue at " + blue.position());
        run("/power remove Foe");
        foe.setPos(0.5, 64, -40);
    }

    @Test void unlimitedVoidBarrierHoldsThingsIn() {
        run("/summon minecraft:falling_block 0.5 64 6");
        Entity block = all("falling_block").get(0);
        run("key domain");
        run("tick 100");
        var domain = DomainManager.domains().iterator().next();
        for (int i = 0; i < 20; i++) {
            // On each of 20 ticks the block's velocity is set back to 2 blocks per tick along +z.
            // Its centre must still be inside the domain at the end.
            block.setDeltaMovement(0, 0, 2);
            run("tick");
        }
        assertTrue(domain.contains(block.getBoundingBox().getCenter()), "pushed through the barrier to " + block.position());
        // A second domain press is sent before the test ends.
        run("key domain");
    }

    @Test void flight() {
        run("tick 2");
        assertEquals(SpatialMovement.FLIGHT_SPEED, p().getAbilities().getFlyingSpeed());
        run("/power remove");
        // After /power remove, flying speed must return to 0.05, the game's default.
        assertEquals(0.05f, p().getAbilities().getFlyingSpeed());
    }

    // ---- rules ----

    @Test void blueCooldownAndEnergyRules() {
        run("key blue");
        float e = CursedEnergy.get(p());
        // A press during the cooldown must be refused. Only one blue may exist, and energy must
        // not drop below its value before the press.
        assertTrue(run("key blue").contains("cooldown"));
        assertEquals(1, all("blue").size());
        assertTrue(CursedEnergy.get(p()) >= e, "a refused cast cost energy");
        run("/power resetcooldowns");
        // With the cooldown cleared but only 5 energy, the cast must be refused and no energy may
        // be spent.
        CursedEnergy.set(p(), 5);
        run("key blue");
        assertEquals(1, all("blue").size(), "cast without the energy");
        assertTrue(CursedEnergy.get(p()) >= 5);
    }

    @Test void brainOverloadLocksInfinity() {
        run("key infinity");
        // Strain starts 50 below MAX with Infinity on. Infinity adds at least about 50 per tick
        // (see brainOverload), so one tick reaches the limit, which drops Infinity and sets
        // BRAIN_LOCKED.
        p().setData(ModAttachments.BRAIN_STRAIN, BrainOverload.MAX - 50);
        run("tick");
        assertFalse(AbilityManager.hasInfinity(p()));
        assertTrue(p().getData(ModAttachments.BRAIN_LOCKED));
        run("key infinity");
        assertFalse(AbilityManager.hasInfinity(p()), "Infinity came back while locked");
        // Ten above RESTART, one tick with Infinity off is enough to clear the lock, after which
        // Infinity can be turned on again.
        p().setData(ModAttachments.BRAIN_STRAIN, BrainOverload.RESTART + 10);
        run("tick");
        assertFalse(p().getData(ModAttachments.BRAIN_LOCKED));
        run("key infinity");
        assertTrue(AbilityManager.hasInfinity(p()));
        run("key six_eyes");
        int s = p().getData(ModAttachments.BRAIN_STRAIN);
        run("tick 10");
        int grown = p().getData(ModAttachments.BRAIN_STRAIN) - s;
        // Ten ticks of Six Eyes on top of Infinity must add strain, but no more than 8 × 12 = 96.
        assertTrue(grown > 0 && grown <= 8 * 12, "Six Eyes strain rate " + grown);
        run("key infinity");
        // Strain and the lock are cleared by hand so that tests run later start unstrained and
        // unlocked.
        p().setData(ModAttachments.BRAIN_STRAIN, 0);
        p().setData(ModAttachments.BRAIN_LOCKED, false);
    }

    @Test void infinityNeedsPower() {
        run("/power remove");
        run("key infinity");
        assertFalse(AbilityManager.hasInfinity(p()));
    }

    @Test void teleportCooldownAndCost() {
        float e = CursedEnergy.get(p());
        run("key shift+teleport");
        double z = p().getZ();
        // The teleport must cost more than 15 energy.
        assertTrue(CursedEnergy.get(p()) < e - 15);
        run("tick 10");
        assertTrue(run("key shift+teleport").contains("cooldown"));
        // A refused teleport during the cooldown must leave z unchanged to 1e-6.
        assertEquals(z, p().getZ(), 1e-6);
    }

    @Test void domainRules() {
        // With 150 energy, under the 200 that quick domain needs, shift+domain must do nothing and
        // add no burnout.
        CursedEnergy.set(p(), 150);
        run("key shift+domain");
        assertFalse(QuickDomainBoost.active(p()), "quick domain without 200 energy");
        assertEquals(0, DomainManager.burnout(p()));
        run("key domain");
        // A second domain press right after the first must neither add a domain nor start closing
        // the one that exists.
        run("key domain");
        assertEquals(1, DomainManager.domains().size());
        assertFalse(DomainManager.domains().iterator().next().closing());
    }

    @Test void amplifiedInfinity() {
        LivingEntity z = zombie(2.3);
        run("key shift+infinity");
        assertTrue(AbilityManager.hasAmplifiedInfinity(p()));
        run("tick 10");
        // Amplified Infinity must push a zombie spawned at 2.3 beyond z 3.0 within 10 ticks.
        assertTrue(z.getZ() > 3.0, "not repelled: z " + z.getZ());
    }

    @Test void infinityBlocksHitsFallsAndKnockback() {
        run("key infinity");
        LivingEntity z = zombie(2);
        run("tick 2");
        float e = CursedEnergy.get(p());
        p().hurtServer(p().level(), p().level().damageSources().mobAttack(z), 6);
        // A blocked 6-damage hit costs exactly 0.2 energy instead of health.
        assertEquals(e - 0.2f, CursedEnergy.get(p()), 1e-3);
        net.minecraft.world.phys.Vec3 before = p().getDeltaMovement();
        p().knockback(2.0, 0, 1);
        assertEquals(before, p().getDeltaMovement(), "Infinity let knockback through");
        float h = p().getHealth();
        // A 20-block fall through causeFallDamage does nothing while Infinity is on. The same call
        // after Infinity is turned off must hurt.
        p().causeFallDamage(20, 1, p().level().damageSources().fall());
        assertEquals(h, p().getHealth(), "Infinity let a fall through");
        run("key infinity");
        p().causeFallDamage(20, 1, p().level().damageSources().fall());
        assertTrue(p().getHealth() < h);
    }

    @Test void aFallWithoutPowerHurts() {
        run("/power remove");
        heal();
        run("/tp 0.5 84 0.5");
        run("tick 30");
        // From y 84 to the ground at 64 is a 20-block fall. Vanilla takes fall distance minus 3,
        // so 17 damage, which leaves 3 of 20 health.
        assertEquals(3.0f, p().getHealth(), "a 20-block fall takes 17");
    }

    @Test void onlyFlyingBreaksAFall() {
        run("tick 2");
        // mayFly alone must not soften a fall. The same 20-block drop costs 17 health.
        assertTrue(p().mayFly());
        run("/tp 0.5 84 0.5");
        run("tick 30");
        assertEquals(p().getMaxHealth() - 17, p().getHealth(), "leave to fly, without flying, kept off the fall");
        heal();
        run("/tp 0.5 84 0.5");
        run("tick 10");
        // Here the player double-jumps into flight mid-fall and sneaks down for 80 ticks. Landing
        // at y 64 must leave full health.
        run("key jump");
        run("key jump");
        run("hold sneak");
        run("tick 80");
        run("release sneak");
        assertEquals(64.0, p().getY(), 1e-6);
        assertEquals(p().getMaxHealth(), p().getHealth(), "a flyer's landing hurt");
    }

    @Test void infinityBreaksAFall() {
        run("key infinity");
        run("/tp 0.5 84 0.5");
        run("tick 25");
        assertEquals(p().getMaxHealth(), p().getHealth(), "Infinity let the fall through");
        // The ripple marking where the fall was stopped sits at y 64.05.
        assertEquals(64.05, all("infinity_ripple").get(0).getY(), 1e-6, "no ring where the fall was stopped");
    }

    @Test void infinityWalksOnWater() {
        newGround("gojo");
        double x = groundX;
        // Fills x from groundX - 2 to groundX + 2, y 61 to 63 and z 2 to 12 with water.
        run("/fill " + (x - 2) + " 61 2 " + (x + 2) + " 63 12 minecraft:water");
        run("key infinity");
        run("key forward 40");
        // With Infinity on, the player walks on the surface at 63 + 8/9 ≈ 63.889 and must cross
        // past z 8.
        assertEquals(63 + 8 / 9.0, p().getY(), 1e-3, "not on the surface");
        assertTrue(p().getZ() > 8, "did not walk across: z " + p().getZ());
        // At least one ripple must sit 0.018 above that surface height, about 63.907.
        assertTrue(all("infinity_ripple").stream().anyMatch(r -> Math.abs(r.getY() - (63 + 8 / 9.0 + 0.018)) < 1e-3), "no water step");
        run("key infinity");
        run("tick 40");
        // After Infinity is off, 40 ticks let the player sink to y 61, the bottom of the filled
        // water.
        assertEquals(61.0, p().getY(), 1e-6, "did not sink");
        leaveGround();
    }

    @Test void redAndPurpleCooldownsCostNothing() {
        run("key red");
        run("tick 25");
        float e = CursedEnergy.get(p());
        // Refused presses of red and purple during their cooldowns must not spend energy, and no
        // red entity may be created.
        assertTrue(run("key red").contains("cooldown"));
        assertTrue(all("red").isEmpty());
        assertTrue(CursedEnergy.get(p()) >= e);
        run("key purple");
        run("tick 80");
        e = CursedEnergy.get(p());
        assertTrue(run("key purple").contains("cooldown"));
        assertTrue(CursedEnergy.get(p()) >= e);
    }

    @Test void sixEyesDodgesSomeAttacksButNoFalls() {
        run("key six_eyes");
        LivingEntity z = zombie(2);
        int dodged = 0, fallsDodged = 0;
        // Runs 300 rounds of one mob hit and one fall hit. Before each hit, health is restored and
        // invulnerableTime is zeroed, so a hit counts as dodged only if health stays full.
        for (int i = 0; i < 300; i++) {
            heal();
            p().invulnerableTime = 0;
            p().hurtServer(p().level(), p().level().damageSources().mobAttack(z), 1);
            if (p().getHealth() == p().getMaxHealth()) dodged++;
            heal();
            p().invulnerableTime = 0;
            p().hurtServer(p().level(), p().level().damageSources().fall(), 1);
            if (p().getHealth() == p().getMaxHealth()) fallsDodged++;
        }
        // At a 4% dodge chance, about 12 of 300 hits are expected. The bounds of 1 to 44 allow for
        // random spread, while fall damage must never be dodged.
        assertTrue(dodged > 0 && dodged < 45, "dodged " + dodged + " of 300 at 4%");
        assertEquals(0, fallsDodged);
        run("key six_eyes");
    }
}
