package com.valmetra.client;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.ability.Knockout;
import com.valmetra.ability.SukunaTrueForm;
import com.valmetra.client.render.GojoShaders;
import com.valmetra.client.render.SorcererClothingLayer;
import com.valmetra.energy.CursedEnergy;
import com.lowdragmc.photon.client.fx.FXRuntime;
import java.util.List;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Checks render hooks from the local client: clothing and the true form on the player, the flames
 * drawn through a shader and Photon effects, the knocked-out camera, the shrine's fog, and garment
 * tooltips. Tests compare vertex counts from host.lastSubmits and render states from
 * host.lastFrame before and after a change. Each test starts with fresh, and reset returns the
 * camera to first person, empties the inventory, selects slot 1, removes the power and runs 20
 * ticks.
 */
class RenderHooksTest extends Play {
    @AfterEach void reset() {
        while (!host.minecraft().options.getCameraType().isFirstPerson()) run("key perspective");
        discardOthers();
        p().getInventory().clearContent();
        run("key hotbar.1");
        run("/power remove");
        run("tick 20");
    }

    /**
     * Finds the local player's avatar state in the last frame by entity id, and returns null when
     * the player was not drawn, as in first person.
     */
    static AvatarRenderState localPlayerState() {
        for (EntityRenderState s : host.lastFrame().entityRenderStates)
            if (s instanceof AvatarRenderState a && a.id == host.localPlayer().getId()) return a;
        return null;
    }

    @Test void sukunasRobeAndFormDrawInFirstAndThirdPerson() {
        fresh("sukuna");
        p().getInventory().clearContent();
        run("frame");
        // The bare arm's vertex count in first person is the baseline for the sleeve.
        int bareArm = host.lastSubmits().vertices();
        run("/give valmetra:sukuna_heian_robe");
        run("key hotbar.1");
        // The robe in slot 1 is used, then slot 2 is selected so the arm is drawn with an empty
        // hand.
        run("key use");
        run("key hotbar.2");
        run("frame");
        assertNull(localPlayerState()); // first person: the player is not drawn, only its arm, now in a sleeve
        assertTrue(host.lastSubmits().vertices() > bareArm, bareArm + " -> " + host.lastSubmits().vertices());
        assertEquals("[camera] third_person_back", run("key perspective").trim());
        run("frame");
        AvatarRenderState plain = localPlayerState();
        assertEquals(2, plain.getRenderData(SorcererClothingLayer.STYLE)); // the robe, from the mod's modifier
        assertFalse(plain.showJacket);
        int before = host.lastSubmits().vertices();
        // Health is lowered to 10 and energy set to 1000 before the key, and the next line checks
        // that the form did start.
        p().setHealth(10);
        CursedEnergy.set(p(), 1000);
        run("key shift+simple_domain");
        assertTrue(SukunaTrueForm.active(p()));
        // After 30 ticks the form reads 1 and the player's scale 1.25.
        run("tick 30");
        run("frame");
        AvatarRenderState form = localPlayerState();
        assertEquals(1f, form.getRenderData(ClientSukunaForm.FORM), 1e-3);
        assertEquals(1.25f, form.scale, 1e-3);
        assertTrue(host.lastSubmits().vertices() > before, "the form layer's arms");
    }

    @Test void jogosFlamesRunTheirAzureLibLayer() {
        fresh("jogo");
        run("key hotbar.2");
        run("/summon minecraft:zombie 0.5 64 6.5");
        run("look 0 5");
        run("frame");
        // The filament shader's draw count before the flames is the baseline for the jets.
        int before = GojoShaders.filament().prepare().draws();
        run("hold red"); // Disaster Flames
        run("tick 3");
        run("frame");
        run("release red");
        assertTrue(host.lastFrame().entityRenderStates.stream()
                .anyMatch(s -> BuiltInRegistries.ENTITY_TYPE.getKey(s.entityType).getPath().equals("jogo_effect")));
        assertTrue(GojoShaders.filament().prepare().draws() > before, "the flame jets");
    }

    @Test void photonKeepsAndTicksTheModsEffects() {
        fresh("jogo");
        run("key hotbar.2");
        run("hold red"); // Disaster Flames
        run("tick 3");
        // live is kept and read again below, so the age is compared on the same effect object.
        List<FXRuntime> live = FXRuntime.live();
        assertFalse(live.isEmpty(), "PhotonFx's effects on the flames");
        int age = live.get(0).age();
        run("frame");
        run("tick 2");
        // The frame must not advance the effect; only the two ticks do, so its age rises by
        // exactly 2.
        assertEquals(age + 2, live.get(0).age());
        run("release red");
    }

    @Test void aKnockedOutPlayerCannotTurnAndItsViewTipsAndNarrows() {
        fresh("gojo");
        run("look 0 0");
        assertTrue(Knockout.apply(p(), null));
        run("tick 10");
        run("look 90 30");
        // While knocked out, look 90 30 must leave the yaw at 0.
        assertEquals(0, host.localPlayer().getYRot(), 1e-6);
        run("frame");
        var camera = host.minecraft().gameRenderer.mainCamera();
        // The camera's pitch tips past 1 degree, and the narrowed FOV is saved for comparison
        // after the knockout ends.
        assertTrue(camera.getXRot() > 1, "pitch " + camera.getXRot());
        float narrowed = camera.getFov();
        // After Knockout.TICKS the turn goes through, the FOV widens by more than 1, and the pitch
        // matches the requested 30.
        run("tick " + Knockout.TICKS);
        run("look 90 30");
        assertEquals(90, host.localPlayer().getYRot(), 1e-6);
        run("frame");
        assertTrue(camera.getFov() > narrowed + 1, narrowed + " -> " + camera.getFov());
        assertEquals(30, camera.getXRot(), 1e-3);
    }

    @Test void sukunasShrineHazesTheFog() {
        fresh("sukuna");
        run("frame");
        var renderer = host.minecraft().gameRenderer;
        // Red (x) and the far distance of the clear fog are saved, and blue (z) must exceed red
        // under a clear sky.
        float clearRed = renderer.fogColor().x(), clearFar = renderer.fog().environmentalEnd;
        assertTrue(renderer.fogColor().z() > clearRed, "a clear sky's fog is blue");
        run("key domain");
        // 80 ticks let the shrine open before its fog is compared with the clear readings.
        run("tick 80");
        run("frame");
        assertTrue(renderer.fogColor().x() > renderer.fogColor().z(), "crimson fog: " + renderer.fogColor());
        assertTrue(renderer.fog().environmentalEnd < clearFar, clearFar + " -> " + renderer.fog().environmentalEnd);
    }

    @Test void tooltipOfAWornGarmentShowsTheModsLines() {
        fresh("gojo");
        p().getInventory().clearContent();
        run("/give valmetra:gojo_blindfold");
        run("key hotbar.1");
        run("key use");
        String out = run("tooltip head");
        // The tooltip for the head slot must contain the translated description and the "Cosmetic
        // clothing." line.
        assertTrue(out.contains("[tooltip] " + net.minecraft.network.chat.Component.translatable("item.valmetra.gojo_blindfold.description").getString()), out);
        assertTrue(out.contains("Cosmetic clothing."), out);
    }
}
