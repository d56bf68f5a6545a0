/*
 * Tests the technique menu and the progression rules behind it. The menu key resyncs progress to
 * the client, and purchases arrive as ProgressionActionPayload ids that the server checks. The
 * controls screen rebinds keys, and kills and cursed essence add experience. setExperience writes
 * the server copy directly while buy goes through the network, so assertions read Progression.get
 * on the server and ClientProgression.state on the client.
 */
package com.valmetra.progression;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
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
import java.util.Set;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProgressionMenuTest extends Play {
    @AfterEach void reset() {
        // Two closes are needed because one screen can sit on top of another, as the guide page
        // does over the menu in helpButtonOpensTheSelectedTechniquesGuidePage.
        run("close");
        run("close");
        run("/power remove");
        p().getInventory().clearContent();
    }

    /**
     * Replaces only the experience of the server-side progress record; the client copy stays
     * unchanged until something resyncs it.
     */
    static void setExperience(int xp) { p().setData(ModAttachments.PROGRESSION, Progression.get(p()).withExperience(xp)); }

    /**
     * Sends a purchase id as the client would, then ticks once so the server has handled it before
     * any assertion runs.
     */
    static void buy(int id) {
        ClientPacketDistributor.sendToServer(new ProgressionActionPayload(id));
        run("tick");
    }

    @Test void menuKeySyncsProgressAndOpensTechniqueScreen() {
        run("/power gojo");
        setExperience(37);
        run("key techniques");
        assertInstanceOf(TechniqueScreen.class, host.minecraft().screen);
        // The value 37 was set only on the server, so seeing it on the client proves that opening
        // the menu resynced progress.
        assertEquals(37, ClientProgression.state.experience(), "menu request did not resync");
        assertTrue(ClientProgression.gojo());
    }

    @Test void purchaseButtonLearnsAndThenRanksUp() {
        run("/power gojo");
        // Exactly enough for both unlocks plus 10. After Amplified Blue is ranked the count ends
        // at 0, so that first rank costs the remaining 10.
        setExperience(Technique.QUICK_STEP.cost + Technique.AMPLIFIED_BLUE.cost + 10);
        run("key techniques");
        clickLabel("Quick Step");
        run("click 6");
        assertTrue(Progression.has(p(), Technique.QUICK_STEP));
        clickLabel("Amplified Blue");
        run("click 6");
        assertTrue(Progression.has(p(), Technique.AMPLIFIED_BLUE));
        run("tick 2");
        run("click 6");
        assertEquals(1, Progression.techniqueTier(p(), Technique.AMPLIFIED_BLUE), "second press on an owned technique ranks it");
        assertEquals(0, Progression.get(p()).experience());
        assertEquals(0, ClientProgression.state.experience());
    }

    @Test void buyRejectsWhatTheRulesForbidWithoutCharging() {
        buy(Technique.QUICK_STEP.id);
        assertEquals(Progress.EMPTY, Progression.get(p()), "no power: nothing bought");
        run("/power gojo");
        setExperience(25);
        buy(Progression.UPGRADE_ARMOR);
        buy(Progression.UPGRADE_ARMOR);
        buy(Progression.UPGRADE_ARMOR);
        // Starting from 25 xp, two armor tiers leave 5, so those tiers cost 20 together; the third
        // needs 10 and is refused.
        assertEquals(2, Progression.get(p()).armor(), "third armor tier needs 10 xp");
        assertEquals(5, Progression.get(p()).experience());
        // With 100 xp and strength already at its cap, every purchase that follows is invalid, so
        // experience must stay at exactly 100.
        p().setData(ModAttachments.PROGRESSION, Progression.get(p()).withExperience(100).withStrength(Progression.maxStrength(p())));
        buy(Progression.UPGRADE_STRENGTH);
        buy(Technique.AMPLIFIED_DISMANTLE.id);                   // another character's technique
        buy(Technique.RED.id);                                   // needs RCT first
        buy(Progression.UPGRADE_TECHNIQUE + Technique.AMPLIFIED_BLUE.id); // rank of an unlearned technique
        buy(127);                                                // no such technique
        assertEquals(100, Progression.get(p()).experience(), "a refused purchase charged experience");
        assertEquals(Progression.maxStrength(p()), Progression.get(p()).strength());
        assertFalse(Progression.has(p(), Technique.RED));
        run("/power yuji");
        setExperience(100);
        buy(Technique.AMPLIFIED_DISMANTLE.id);
        assertEquals(100, Progression.get(p()).experience(), "Yuji gets finger techniques only from fingers");
    }

    @Test void controlsScreenRebindsResetsAndReportsConflicts() {
        run("/power gojo");
        run("key techniques");
        clickLabel("Controls");
        assertInstanceOf(TechniqueControlsScreen.class, host.minecraft().screen);
        // The first row of the controls list is Blue. Click 1 starts rebinding it, and the next
        // key press becomes its binding.
        var entry = TechniqueControls.entries().get(0);
        assertSame(ModKeyBindings.BLUE_KEY, entry.key());
        run("click 1");
        host.minecraft().screen.keyPressed(new KeyEvent(80, 0, 0)); // P
        assertEquals(80, entry.key().getKey().getValue());
        assertTrue(TechniqueControls.conflicts(entry).isEmpty());
        run("click 1");
        host.minecraft().screen.keyPressed(new KeyEvent(ModKeyBindings.RCT_KEY.getKey().getValue(), 0, 0));
        assertFalse(TechniqueControls.conflicts(entry).isEmpty(), "Blue on the RCT key must be reported");
        run("click 2");
        assertTrue(entry.key().isDefault(), "R resets the row");
    }

    @Test void helpButtonOpensTheSelectedTechniquesGuidePage() {
        run("/power gojo");
        run("key techniques");
        var menu = host.minecraft().screen;
        clickLabel("?");
        assertInstanceOf(GuideBookScreen.class, host.minecraft().screen);
        run("close");
        // Closing must return to the very same menu object, not to a new one.
        assertSame(menu, host.minecraft().screen, "closing the page returns to the menu");
    }

    @Test void killsAndEssenceGrantExperience() {
        run("/power gojo");
        run("key hotbar.5");
        run("look 0 0");
        var z = EntityTypes.ZOMBIE.create(p().level(), EntitySpawnReason.COMMAND);
        z.setNoAi(true);
        z.setPos(p().getX(), p().getY(), p().getZ() + 1.6);
        p().level().addFreshEntity(z);
        // Half a point of health, so one attack kills the zombie.
        z.setHealth(0.5f);
        run("tick 20");
        run("key attack");
        assertTrue(z.isDeadOrDying());
        assertEquals(2, Progression.get(p()).experience(), "hostile kill gives 2 xp");
        assertEquals(1, Progression.get(p()).levels());
        z.discard();
        var spirit = com.valmetra.entity.ModEntities.CURSED_SPIRIT.get().create(p().level(), EntitySpawnReason.COMMAND);
        spirit.setNoAi(true);
        spirit.setPos(p().getX(), p().getY(), p().getZ() + 1.6);
        p().level().addFreshEntity(spirit);
        spirit.setHealth(0.5f);
        run("tick 20");
        run("key attack");
        assertTrue(spirit.isDeadOrDying());
        assertEquals(2, Progression.get(p()).experience(), "cursed spirits give no experience");
        // A cursed spirit adds nothing to experience but adds its healthLevels to levels, on top
        // of the 1 level from the zombie.
        assertEquals(1 + spirit.healthLevels(), Progression.get(p()).levels(), "but their health levels");
        spirit.discard();
        ItemStack essence = new ItemStack(SpiritItems.CURSED_ESSENCE.get(), 2);
        // Slot 4 is the hotbar slot that "key hotbar.5" selected, so the essence is in hand when
        // use is pressed.
        p().getInventory().setItem(4, essence);
        run("key use");
        assertTrue(p().isUsingItem(), "essence is eaten with the use key");
        // the stand-in never completes item use (see report), so finish it as the game would
        p().getUseItem().finishUsingItem(p().level(), p());
        // One essence from the stack of 2 is eaten: experience goes from 2 to 3 and one item is
        // left.
        assertEquals(3, Progression.get(p()).experience());
        assertEquals(1, p().getInventory().getItem(4).getCount());
    }

    @Test void hudLayersRegisteredAndCooldownsReachTheClient() {
        Set<String> ids = guiLayers().keySet();
        assertTrue(ids.containsAll(Set.of("technique_cooldowns", "technique_activity", "technique_hints")), ids.toString());
        run("/power gojo");
        run("/unlockall");
        run("key hotbar.5");
        run("key quick_step");
        run("tick 2");
        // Quick Step must set its ready-at tick in the future on the server, and the client's
        // cooldown HUD must show time left for its cooldown group.
        assertTrue(p().getData(ModAttachments.QUICK_STEP_READY_AT) > p().level().getGameTime(), "quick step did not start its cooldown");
        assertTrue(TechniqueCooldownHud.remainingTicks(com.valmetra.ability.TechniqueCooldowns.group(Technique.QUICK_STEP).id) > 0, "cooldown row missing on the client");
    }
}
