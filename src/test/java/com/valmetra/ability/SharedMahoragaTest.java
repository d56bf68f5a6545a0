package com.valmetra.ability;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.client.MahoragaAdaptationHud;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.item.SorcererEquipment;
import net.minecraft.client.main.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SharedMahoragaTest {
    static Host host;

    @BeforeAll static void boot() { host = Host.boot(); }

    @AfterEach void reset() {
        host.run("/power resetcooldowns");
        host.run("/power remove");
        p().setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        for (var e : p().level().getAllEntities()) if (e != p()) e.discard();
        host.run("tick");
        p().setHealth(p().getMaxHealth());
    }

    static ServerPlayer p() { return host.player(); }

    static MahoragaEntity summon() {
        p().setItemSlot(EquipmentSlot.HEAD, new ItemStack(SorcererEquipment.WHEEL.get()));
        host.run("key mahoraga");
        assertTrue(MahoragaSummoning.active(p()), "wheel summon did not start");
        return MahoragaSummoning.pet(p());
    }

    @Test void wheelKeySummonsMahoragaThenCoolsDown() {
        host.run("/power gojo");
        assertTrue(host.run("key mahoraga").contains("Adaptation Wheel"), "the wheel must be worn");
        assertFalse(MahoragaSummoning.active(p()));
        MahoragaEntity pet = summon();
        assertNotNull(pet);
        assertSame(pet, p().level().getEntity(pet.getId()));
        host.run("tick 60");
        String out = host.run("key mahoraga");
        assertTrue(out.contains("[actionbar]") && MahoragaSummoning.active(p()), "summon sets a cooldown: " + out);
        host.run("/power resetcooldowns");
        host.run("key mahoraga");
        assertFalse(MahoragaSummoning.active(p()), "pressing again hides Mahoraga");
    }

    @Test void wornWheelLearnsRepeatedAttackKindsAndTellsTheClient() {
        host.run("/power gojo");
        p().setItemSlot(EquipmentSlot.HEAD, new ItemStack(SorcererEquipment.WHEEL.get()));
        var slash = p().level().damageSources().source(TechniqueDamageSources.SLASH_STORM);
        for (int i = 0; i < 6; i++) {
            p().hurtServer(p().level(), slash, 2f);
            p().setHealth(p().getMaxHealth());
            host.run("tick 11");
        }
        float resistance = WheelMemory.resistance(p().getItemBySlot(EquipmentSlot.HEAD), "slash");
        assertTrue(resistance > 0f, "no adaptation learned");
        assertTrue(MahoragaAdaptationHud.snapshot().containsKey("slash"), "adaptation payload not shown: " + MahoragaAdaptationHud.snapshot());
        var layers = new net.neoforged.neoforge.client.event.RegisterGuiLayersEvent();
        net.neoforged.fml.ModList.get().getModContainerById("valmetra").orElseThrow().getEventBus().post(layers);
        var g = new net.minecraft.client.gui.GuiGraphicsExtractor(host.minecraft());
        layers.getLayers().stream().filter(l -> l.id().getPath().equals("mahoraga_adaptation_notice")).findFirst().orElseThrow()
                .layer().render(g, host.minecraft().getDeltaTracker());
        String label = MahoragaAdaptationHud.label("slash").getString();
        assertTrue(g.texts().stream().anyMatch(t -> t.contains(label)), "notice must name the attack: " + g.texts());
        assertFalse(label.contains("valmetra."), "untranslated attack label " + label);
    }

    @Test void heavyHitsSeverASummonedMahoragasLimb() {
        host.run("/power gojo");
        MahoragaEntity pet = summon();
        host.run("tick 60");
        assertFalse(pet.emerging());
        assertFalse(pet.recoveringVisualPart());
        var zombie = net.minecraft.world.entity.EntityTypes.ZOMBIE.create(p().level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        zombie.setPos(pet.getX() + 1, pet.getY() + 1, pet.getZ());
        pet.hurtServer(p().level(), p().level().damageSources().mobAttack(zombie), pet.getMaxHealth() * 0.2f);
        assertTrue(pet.recoveringVisualPart(), "a hit of 15%+ of max health must sever a part");
        assertTrue(pet.lastVisualLimb() >= 0);
    }
}
