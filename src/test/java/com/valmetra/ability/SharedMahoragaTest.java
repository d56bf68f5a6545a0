/*
 * Checks the Adaptation Wheel and Mahoraga. summon() equips the wheel and presses the mahoraga
 * key, then returns the pet. Tests then check the summon cooldown and toggle, the damage kinds the
 * worn wheel learns and its HUD notice, limb severing and the slash range on client and server.
 * @AfterEach resets cooldowns, removes the power, takes off the head item, discards others, ticks
 * once and heals.
 */
package com.valmetra.ability;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.MahoragaAdaptationHud;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.SlashEntity;
import com.valmetra.item.SorcererEquipment;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SharedMahoragaTest extends Play {
    @AfterEach void reset() {
        run("/power resetcooldowns");
        run("/power remove");
        p().setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        discardOthers();
        run("tick");
        heal();
    }

    /**
     * Puts the wheel in the head slot before pressing the key, because without it the key refuses
     * with a message about the Adaptation Wheel.
     */
    static MahoragaEntity summon() {
        p().setItemSlot(EquipmentSlot.HEAD, new ItemStack(SorcererEquipment.WHEEL.get()));
        run("key mahoraga");
        assertTrue(MahoragaSummoning.active(p()), "wheel summon did not start");
        return MahoragaSummoning.pet(p());
    }

    @Test void wheelKeySummonsMahoragaThenCoolsDown() {
        run("/power gojo");
        assertTrue(run("key mahoraga").contains("Adaptation Wheel"), "the wheel must be worn");
        assertFalse(MahoragaSummoning.active(p()));
        MahoragaEntity pet = summon();
        assertNotNull(pet);
        // The returned pet must be the same object the level holds under its id.
        assertSame(pet, p().level().getEntity(pet.getId()));
        run("tick 60");
        String out = run("key mahoraga");
        // During the summon cooldown a press prints an actionbar message and leaves Mahoraga out.
        assertTrue(out.contains("[actionbar]") && MahoragaSummoning.active(p()), "summon sets a cooldown: " + out);
        run("/power resetcooldowns");
        run("key mahoraga");
        assertFalse(MahoragaSummoning.active(p()), "pressing again hides Mahoraga");
    }

    @Test void wornWheelLearnsRepeatedAttackKindsAndTellsTheClient() {
        run("/power gojo");
        p().setItemSlot(EquipmentSlot.HEAD, new ItemStack(SorcererEquipment.WHEEL.get()));
        var slash = p().level().damageSources().source(TechniqueDamageSources.SLASH_STORM);
        // Takes six 2-damage SLASH_STORM hits, healing after each and waiting 11 ticks so the next
        // hit is not absorbed by invulnerability.
        for (int i = 0; i < 6; i++) {
            p().hurtServer(p().level(), slash, 2f);
            heal();
            run("tick 11");
        }
        float resistance = WheelMemory.resistance(p().getItemBySlot(EquipmentSlot.HEAD), "slash");
        assertTrue(resistance > 0f, "no adaptation learned");
        assertTrue(MahoragaAdaptationHud.snapshot().containsKey("slash"), "adaptation payload not shown: " + MahoragaAdaptationHud.snapshot());
        // Renders the mahoraga_adaptation_notice layer into a fresh GuiGraphicsExtractor and
        // collects its drawn texts, which must include the slash label.
        var g = new net.minecraft.client.gui.GuiGraphicsExtractor(host.minecraft());
        guiLayers().get("mahoraga_adaptation_notice").render(g, host.minecraft().getDeltaTracker());
        String label = MahoragaAdaptationHud.label("slash").getString();
        assertTrue(g.texts().stream().anyMatch(t -> t.contains(label)), "notice must name the attack: " + g.texts());
        assertFalse(label.contains("valmetra."), "untranslated attack label " + label);
    }

    @Test void heavyHitsSeverASummonedMahoragasLimb() {
        run("/power gojo");
        MahoragaEntity pet = summon();
        run("tick 60");
        assertFalse(pet.emerging());
        assertFalse(pet.recoveringVisualPart());
        var zombie = net.minecraft.world.entity.EntityTypes.ZOMBIE.create(p().level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        zombie.setPos(pet.getX() + 1, pet.getY() + 1, pet.getZ());
        // A hit of 20% of max health, above the 15% named in the message, must start limb recovery
        // and set a limb index.
        pet.hurtServer(p().level(), p().level().damageSources().mobAttack(zombie), pet.getMaxHealth() * 0.2f);
        assertTrue(pet.recoveringVisualPart(), "a hit of 15%+ of max health must sever a part");
        assertTrue(pet.lastVisualLimb() >= 0);
    }

    @Test void adaptedSlashIsDrawnWhereTheServerFliesIt() {
        run("/power gojo");
        MahoragaEntity pet = summon();
        run("tick 60");
        // The target joins 24 blocks from the pet along z, far enough for the slash to travel past
        // 16.
        var target = join("Far", pet.getX(), pet.getZ() + 24);
        SlashEntity slash = new SlashEntity(ModEntities.SLASH.get(), pet.level());
        slash.launchAdapted(pet, target);
        pet.level().addFreshEntity(slash);
        run("tick 15");
        // Fifteen ticks later, the server distance and the client's flown(0) for the same id must
        // agree within 1.5.
        double traveled = slash.traveled(), drawn = ((SlashEntity) host.clientLevel().getEntity(slash.getId())).flown(0);
        pet.discard();
        run("tick");
        assertTrue(traveled > 16, "the server flies the slash past 14.4: " + traveled);
        assertEquals(traveled, drawn, 1.5, "the client draws the slash short of where the server flies it");
    }
}
