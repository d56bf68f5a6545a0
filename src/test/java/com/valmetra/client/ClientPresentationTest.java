/*
 * Checks that the mod's client presentation is registered and draws without errors: GUI layers,
 * entity renderers, player render layers, particles, render pipelines, reload listeners, and the
 * hooks that reach vanilla mobs. Several tests count host.errors before drawing frames and compare
 * the count afterwards, so any new error fails the test and only the new entries are printed. Mod
 * entity and particle types are found by filtering the registries for the "valmetra" namespace.
 * Tests that build a ground or summon mobs end by removing the power, discarding other entities,
 * or calling leaveGround and home.
 */
package com.valmetra.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.valmetra.Play;
import com.valmetra.client.particle.EnergyParticle;
import com.valmetra.client.render.InventorySpiritModel;
import com.valmetra.client.render.RikaRingRenderer;
import com.valmetra.mob.JjkMobRules;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import org.junit.jupiter.api.Test;

class ClientPresentationTest extends Play {
    /**
     * Keeps every registered entity type whose id namespace is "valmetra", in registry order.
     */
    static List<EntityType<?>> modTypes() {
        return BuiltInRegistries.ENTITY_TYPE.stream().filter(t -> BuiltInRegistries.ENTITY_TYPE.getKey(t).getNamespace().equals("valmetra")).collect(Collectors.toList());
    }

    @Test void guiLayersRegisteredAndDrawnEachFrame() {
        Set<String> ids = guiLayers().keySet();
        for (String id : List.of("cursed_energy", "infinity_overload", "black_flash", "domain_status", "domain_clash", "technique_activity",
                "technique_cooldowns", "technique_hints", "simple_domain_durability", "six_eyes_dodge", "screen_fx", "knockout", "bisect",
                "low_health_blood", "void_eye_blood", "mahoraga_adaptation_notice", "prison_seal_timer", "quick_void_wind",
                "six_eyes_vision", "six_eyes_toast", "true_form_hud"))
            assertTrue(ids.contains(id), id + " missing from " + ids);
        run("/power gojo");
        run("/unlockall");
        // Errors are counted before the three frames, so the comparison and its message cover only
        // errors raised while drawing.
        int errors = host.errors().size();
        run("frame 3");
        assertEquals(errors, host.errors().size(), () -> host.errors().subList(errors, host.errors().size()).toString());
        run("/power remove");
    }

    @Test void everyModEntityHasARendererAndDrawsInAFrame() {
        List<EntityType<?>> types = modTypes();
        // A floor of 40 types stops the check from passing when the namespace filter matches
        // nothing.
        assertTrue(types.size() >= 40, "" + types.size());
        List<String> missing = new ArrayList<>();
        for (EntityType<?> t : types) {
            // Each type is created on the client level with LOAD as the reason, and it is listed
            // as missing if creation gives null or the dispatcher has no renderer for it.
            Entity e = t.create(host.clientLevel(), EntitySpawnReason.LOAD);
            if (e == null || host.minecraft().getEntityRenderDispatcher().getRenderer(e) == null) missing.add(BuiltInRegistries.ENTITY_TYPE.getKey(t).toString());
        }
        // Comparing against an empty list prints every missing id in one failure.
        assertEquals(List.of(), missing);
        // Shikigami, a spirit and a technique on screen together
        run("/power megumi");
        run("/unlockall");
        run("key red");
        run("click 213.5 48"); // the wheel's top sector: the black dog
        run("/summon valmetra:cursed_spirit 4.5 64 8.5");
        run("key blue");
        run("tick 5");
        int errors = host.errors().size();
        run("frame 2");
        assertEquals(errors, host.errors().size(), () -> host.errors().subList(errors, host.errors().size()).toString());
        run("/power remove");
        discardOthers();
        run("tick 2");
    }

    @Test void playerRenderersCarryTheModLayers() {
        var renderers = host.minecraft().getEntityRenderDispatcher().playerRenderers().values();
        assertFalse(renderers.isEmpty());
        // Each player renderer must hold at least 17 layers, counted on the cast
        // LivingEntityRenderer.
        for (var r : renderers) assertTrue(((LivingEntityRenderer<?, ?, ?>) r).layers().size() >= 17, "" + ((LivingEntityRenderer<?, ?, ?>) r).layers().size());
    }

    @Test void everyModParticleHasAProviderAndSpawns() {
        var types = BuiltInRegistries.PARTICLE_TYPE.stream().filter(t -> BuiltInRegistries.PARTICLE_TYPE.getKey(t).getNamespace().equals("valmetra")).toList();
        // The count is exact, so adding or removing a mod particle type means changing 17.
        assertEquals(17, types.size());
        for (var t : types) {
            assertTrue(host.minecraft().particleEngine.hasProvider(t), BuiltInRegistries.PARTICLE_TYPE.getKey(t).toString());
            // Each type is spawned as a SimpleParticleType at a fixed point with a small upward
            // speed, and the class-name check shows that a mod provider built it.
            var particle = host.minecraft().particleEngine.createParticle((net.minecraft.core.particles.SimpleParticleType) t, 0.5, 66, 0.5, 0, 0.05, 0);
            assertNotNull(particle, BuiltInRegistries.PARTICLE_TYPE.getKey(t).toString());
            assertTrue(particle.getClass().getName().startsWith("com.valmetra"), particle.getClass().getName());
        }
        // After 200 ticks the engine's list must be empty, so every mod particle has to expire
        // within that time.
        run("tick 200");
        assertTrue(host.minecraft().particleEngine.particles().isEmpty()); // they burn out
    }

    /** A vanilla mob's render state runs the mod's living modifiers and RenderLivingEvent handlers: Blue's squeeze, Red's tear. */
    @Test @SuppressWarnings({"unchecked", "rawtypes"}) void vanillaMobsReachTheModsLivingRenderHooks() {
        p().level().getGameRules().set(JjkMobRules.TECHNIQUE_DESTRUCTION.get(), false); // the ground stays whole under the zombies
        newGround("gojo");
        run("look 0 0");
        zombieAt(6);
        run("key shift+blue 30");
        run("frame");
        // After a 30-tick shift+blue and one frame, the first zombie's render state must carry a
        // compression shape above 0.5.
        ClientBlueCompression.Shape shape = zombieStates().get(0).getRenderData(ClientBlueCompression.SHAPE);
        assertTrue(shape != null && shape.amount() > 0.5f, "" + shape);
        discardOthers();
        // one Red kill in five tears the body (TechniqueGore.CHANCE); TornRemains then hides it while its pieces fly
        boolean hidden = false;
        // Up to 12 rounds of five zombies; if every zombie dies each round, the chance that none
        // of the 60 kills tears a body is 0.8^60, about 1.5e-6.
        for (int i = 0; i < 12 && !hidden; i++) {
            // Zombies with one health point stand at x offsets -2 to 2 from groundX, 8 blocks
            // ahead, so one Red kills them all.
            for (int k = 0; k < 5; k++) withHealth(still("minecraft:zombie", groundX + k - 2, 8), 1);
            // Cooldowns are reset every round so Red can fire again.
            run("/power resetcooldowns");
            run("key red 10");
            run("tick 6");
            run("frame");
            for (LivingEntityRenderState s : zombieStates()) {
                // A Pre event is built by hand for each zombie state and passed straight to
                // TornRemains.hide, and a cancelled event means that body was hidden.
                RenderLivingEvent.Pre pre = new RenderLivingEvent.Pre(s, null, 1f, new PoseStack(), host.lastSubmits());
                TornRemains.hide(pre);
                hidden |= pre.isCanceled();
            }
            discardOthers();
        }
        assertTrue(hidden);
        leaveGround();
        home();
    }

    static List<LivingEntityRenderState> zombieStates() {
        return host.lastFrame().entityRenderStates.stream().filter(s -> s.entityType == EntityTypes.ZOMBIE).map(s -> (LivingEntityRenderState) s).toList();
    }

    /** The server's particles reach the client and are made by the mod's providers: the 200% Purple's trail over the ground it erases. */
    @Test void serverParticlesReachTheClientThroughTheModsProviders() throws ReflectiveOperationException {
        // Set to true explicitly because game rules stay on the level and another test turns this
        // one off, while test order is not fixed.
        p().level().getGameRules().set(JjkMobRules.TECHNIQUE_DESTRUCTION.get(), true);
        while (!host.minecraft().options.getCameraType().isFirstPerson()) run("key perspective");
        newGround("gojo");
        run("look 0 20");
        run("key world_slash");
        run("tick 330"); // its cast, then its flight
        // kind is read through reflection, with setAccessible allowing access to the declared
        // field, and then compared with PURPLE_TRAIL for each live EnergyParticle.
        Field kind = EnergyParticle.class.getDeclaredField("kind");
        kind.setAccessible(true);
        int trails = 0;
        for (Particle particle : host.minecraft().particleEngine.particles())
            if (particle instanceof EnergyParticle e && kind.get(e) == EnergyParticle.Kind.PURPLE_TRAIL) trails++;
        assertTrue(trails > 0, "in first person PurpleClient makes no trail of its own, so these came from the server");
        leaveGround();
        home();
    }

    @Test void renderPipelinesAndMeshReloadListenersRegister() {
        RegisterRenderPipelinesEvent pipelines = new RegisterRenderPipelinesEvent();
        modBus().post(pipelines);
        // These are lower bounds of 10 pipelines and 20 listeners, so adding more still passes and
        // losing a registration handler fails.
        assertTrue(pipelines.getPipelines().size() >= 10, "" + pipelines.getPipelines().size());
        AddClientReloadListenersEvent reload = new AddClientReloadListenersEvent();
        modBus().post(reload);
        assertTrue(reload.getListeners().size() >= 20, "" + reload.getListeners().size());
    }

    @Test void aFullyOpenVoidKeepsNoRenderStateOutsideIt() {
        run("/power gojo");
        run("/unlockall");
        // The spirit stands 40.5 blocks ahead, outside the domain once it is fully open.
        still("valmetra:cursed_spirit", 0.5, 40.5);
        run("frame");
        assertTrue(frameHas("cursed_spirit"));
        run("key domain");
        // 120 ticks give the domain time to open fully before the frame is checked.
        run("tick 120");
        run("frame");
        assertTrue(frameHas("unlimited_void"));
        assertFalse(frameHas("cursed_spirit"), "ClientDomain.extract drops the spirit 40 blocks out");
        run("/power remove");
        discardOthers();
        run("tick 2");
    }

    /**
     * Matches only on the registry path, so a type with the same path in any namespace also
     * counts.
     */
    static boolean frameHas(String type) {
        return host.lastFrame().entityRenderStates.stream().anyMatch(s -> BuiltInRegistries.ENTITY_TYPE.getKey(s.entityType).getPath().equals(type));
    }

    @Test void theTechniquesScreenHidesTheHud() {
        run("/power gojo");
        run("/unlockall");
        run("frame");
        // The expected meter text is energy plus 0.001, floored, so 99.9995 becomes "100".
        String meter = String.valueOf((int) Math.floor(ClientCursedEnergy.energy() + 0.001f));
        assertTrue(host.lastGui().texts().contains(meter), host.lastGui().texts().toString());
        run("key techniques");
        run("frame");
        assertInstanceOf(TechniqueScreen.class, host.minecraft().screen);
        assertFalse(host.lastGui().texts().contains(meter), "MonochromeUi cancels the HUD: " + host.lastGui().texts());
        closeScreens();
        run("/power remove");
    }

    @Test void azureLibItemsDrawWhereTheGameDrawsAStack() {
        p().getInventory().clearContent();
        run("/give minecraft:stick");
        run("/give valmetra:rika_ring");
        // Four vertices per face, so the ring adds 4 times faceCount vertices wherever it is
        // drawn.
        int ring = 4 * RikaRingRenderer.faceCount();
        run("key hotbar.1");
        run("frame");
        // The stick in slot 1 gives the baseline, and switching to the ring in slot 2 must add
        // exactly the ring's vertices.
        int stick = host.lastSubmits().vertices();
        run("key hotbar.2");
        run("frame");
        assertEquals(stick + ring, host.lastSubmits().vertices(), "the ring in first person");
        run("key perspective");
        run("frame");
        // held is counted with the ring in hand in third person, so switching back to the stick
        // must remove exactly the ring's vertices.
        int held = host.lastSubmits().vertices();
        run("key hotbar.1");
        run("frame");
        assertEquals(held - ring, host.lastSubmits().vertices(), "the ring in third person");
        // Two more presses move the camera from third person back through the front view to first
        // person.
        run("key perspective");
        run("key perspective");
        p().getInventory().clearContent();
        run("/give valmetra:inventory_spirit");
        run("key use");
        run("frame");
        assertInstanceOf(InventorySpiritScreen.class, host.minecraft().screen);
        // Only the GUI's item vertices are counted, so the menu slot must draw the spirit's 4
        // vertices per face and nothing else.
        assertEquals(4 * InventorySpiritModel.faceCount(), host.lastGui().items().vertices(), "the spirit in its menu slot");
        closeScreens();
        p().getInventory().clearContent();
    }
}
