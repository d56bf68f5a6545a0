package com.valmetra.progression;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.ability.AbilityManager;
import com.valmetra.client.ClientProgression;
import com.valmetra.client.ModKeyBindings;
import com.valmetra.client.TechniqueControls;
import com.valmetra.client.TechniqueControlsScreen;
import com.valmetra.client.TechniqueCooldownHud;
import com.valmetra.client.TechniqueScreen;
import com.valmetra.client.guide.GuideBookScreen;
import com.valmetra.item.SpiritItems;
import com.valmetra.network.ProgressionActionPayload;
import com.valmetra.power.ModAttachments;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.main.Host;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProgressionMenuTest {
    static Host host;

    @BeforeAll static void boot() { host = Host.boot(); }

    @AfterEach void reset() {
        host.run("close");
        host.run("close");
        host.run("/power remove");
        p().getInventory().clearContent();
    }

    static ServerPlayer p() { return host.player(); }

    static void setExperience(int xp) { p().setData(ModAttachments.PROGRESSION, Progression.get(p()).withExperience(xp)); }

    static String click(String prefix) {
        int i = 0;
        for (var c : host.minecraft().screen.children()) {
            if (!(c instanceof AbstractWidget w)) continue;
            if (w.getMessage().getString().startsWith(prefix)) return host.run("click " + i);
            i++;
        }
        throw new AssertionError("no button " + prefix);
    }

    static void buy(int id) {
        ClientPacketDistributor.sendToServer(new ProgressionActionPayload(id));
        host.run("tick");
    }

    @Test void menuKeySyncsProgressAndOpensTechniqueScreen() {
        host.run("/power gojo");
        setExperience(37);
        host.run("key techniques");
        assertInstanceOf(TechniqueScreen.class, host.minecraft().screen);
        assertEquals(37, ClientProgression.state.experience(), "menu request did not resync");
        assertTrue(ClientProgression.gojo());
    }

    @Test void purchaseButtonLearnsAndThenRanksUp() {
        host.run("/power gojo");
        setExperience(Technique.QUICK_STEP.cost + Technique.AMPLIFIED_BLUE.cost + 10);
        host.run("key techniques");
        click("Quick Step");
        host.run("click 6");
        assertTrue(Progression.has(p(), Technique.QUICK_STEP));
        click("Amplified Blue");
        host.run("click 6");
        assertTrue(Progression.has(p(), Technique.AMPLIFIED_BLUE));
        host.run("tick 2");
        host.run("click 6");
        assertEquals(1, Progression.techniqueTier(p(), Technique.AMPLIFIED_BLUE), "second press on an owned technique ranks it");
        assertEquals(0, Progression.get(p()).experience());
        assertEquals(0, ClientProgression.state.experience());
    }

    @Test void buyRejectsWhatTheRulesForbidWithoutCharging() {
        buy(Technique.QUICK_STEP.id);
        assertEquals(Progress.EMPTY, Progression.get(p()), "no power: nothing bought");
        host.run("/power gojo");
        setExperience(25);
        buy(Progression.UPGRADE_ARMOR);
        buy(Progression.UPGRADE_ARMOR);
        buy(Progression.UPGRADE_ARMOR);
        assertEquals(2, Progression.get(p()).armor(), "third armor tier needs 10 xp");
        assertEquals(5, Progression.get(p()).experience());
        p().setData(ModAttachments.PROGRESSION, Progression.get(p()).withExperience(100).withStrength(Progression.maxStrength(p())));
        buy(Progression.UPGRADE_STRENGTH);
        buy(Technique.AMPLIFIED_DISMANTLE.id);                   // another character's technique
        buy(Technique.RED.id);                                   // needs RCT first
        buy(Progression.UPGRADE_TECHNIQUE + Technique.AMPLIFIED_BLUE.id); // rank of an unlearned technique
        buy(127);                                                // no such technique
        assertEquals(100, Progression.get(p()).experience(), "a refused purchase charged experience");
        assertEquals(Progression.maxStrength(p()), Progression.get(p()).strength());
        assertFalse(Progression.has(p(), Technique.RED));
        host.run("/power yuji");
        setExperience(100);
        buy(Technique.AMPLIFIED_DISMANTLE.id);
        assertEquals(100, Progression.get(p()).experience(), "Yuji gets finger techniques only from fingers");
    }

    @Test void controlsScreenRebindsResetsAndReportsConflicts() {
        host.run("/power gojo");
        host.run("key techniques");
        click("Controls");
        assertInstanceOf(TechniqueControlsScreen.class, host.minecraft().screen);
        var entry = TechniqueControls.entries().get(0);
        assertSame(ModKeyBindings.BLUE_KEY, entry.key());
        host.run("click 1");
        host.minecraft().screen.keyPressed(new KeyEvent(80, 0, 0)); // P
        assertEquals(80, entry.key().getKey().getValue());
        assertTrue(TechniqueControls.conflicts(entry).isEmpty());
        host.run("click 1");
        host.minecraft().screen.keyPressed(new KeyEvent(ModKeyBindings.RCT_KEY.getKey().getValue(), 0, 0));
        assertFalse(TechniqueControls.conflicts(entry).isEmpty(), "Blue on the RCT key must be reported");
        host.run("click 2");
        assertTrue(entry.key().isDefault(), "R resets the row");
    }

    @Test void helpButtonOpensTheSelectedTechniquesGuidePage() {
        host.run("/power gojo");
        host.run("key techniques");
        var menu = host.minecraft().screen;
        click("?");
        assertInstanceOf(GuideBookScreen.class, host.minecraft().screen);
        host.run("close");
        assertSame(menu, host.minecraft().screen, "closing the page returns to the menu");
    }

    @Test void killsAndEssenceGrantExperience() {
        host.run("/power gojo");
        host.run("key hotbar.5");
        host.run("look 0 0");
        var z = EntityTypes.ZOMBIE.create(p().level(), EntitySpawnReason.COMMAND);
        z.setNoAi(true);
        z.setPos(p().getX(), p().getY(), p().getZ() + 1.6);
        p().level().addFreshEntity(z);
        z.setHealth(0.5f);
        host.run("tick 20");
        host.run("key attack");
        assertTrue(z.isDeadOrDying());
        assertEquals(2, Progression.get(p()).experience(), "hostile kill gives 2 xp");
        assertEquals(1, Progression.get(p()).levels());
        z.discard();
        var spirit = com.valmetra.entity.ModEntities.CURSED_SPIRIT.get().create(p().level(), EntitySpawnReason.COMMAND);
        spirit.setNoAi(true);
        spirit.setPos(p().getX(), p().getY(), p().getZ() + 1.6);
        p().level().addFreshEntity(spirit);
        spirit.setHealth(0.5f);
        host.run("tick 20");
        host.run("key attack");
        assertTrue(spirit.isDeadOrDying());
        assertEquals(2, Progression.get(p()).experience(), "cursed spirits give no experience");
        assertEquals(1 + spirit.healthLevels(), Progression.get(p()).levels(), "but their health levels");
        spirit.discard();
        ItemStack essence = new ItemStack(SpiritItems.CURSED_ESSENCE.get(), 2);
        p().getInventory().setItem(4, essence);
        host.run("key use");
        assertTrue(p().isUsingItem(), "essence is eaten with the use key");
        // the stand-in never completes item use (see report), so finish it as the game would
        p().getUseItem().finishUsingItem(p().level(), p());
        assertEquals(3, Progression.get(p()).experience());
        assertEquals(1, p().getInventory().getItem(4).getCount());
    }

    @Test void hudLayersRegisteredAndCooldownsReachTheClient() {
        RegisterGuiLayersEvent layers = new RegisterGuiLayersEvent();
        ModList.get().getModContainerById("valmetra").orElseThrow().getEventBus().post(layers);
        Set<String> ids = new HashSet<>();
        layers.getLayers().forEach(l -> ids.add(l.id().toString()));
        assertTrue(ids.containsAll(Set.of("valmetra:technique_cooldowns", "valmetra:technique_activity", "valmetra:technique_hints")), ids.toString());
        host.run("/power gojo");
        host.run("/unlockall");
        host.run("key hotbar.5");
        host.run("key quick_step");
        host.run("tick 2");
        assertTrue(p().getData(ModAttachments.QUICK_STEP_READY_AT) > p().level().getGameTime(), "quick step did not start its cooldown");
        assertTrue(TechniqueCooldownHud.remainingTicks(com.valmetra.ability.TechniqueCooldowns.group(Technique.QUICK_STEP).id) > 0, "cooldown row missing on the client");
    }
}
