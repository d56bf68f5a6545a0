/*
 * Holds the latest progression payload from the server and answers client-side questions about it.
 * character() yields null unless the payload's power flag is set, so every per-character test is
 * false until then. has() combines a technique's character rule with either finger counts or
 * unlock flags. Logging out restores the default payload.
 */
package com.valmetra.client;

import com.valmetra.ability.YujiRules;
import com.valmetra.guide.SorcererCharacter;
import com.valmetra.network.ProgressionPayload;
import com.valmetra.progression.ProgressionRules;
import com.valmetra.progression.Technique;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientProgression {
    /**
     * The default has power off, so character() returns null.
     */
    public static ProgressionPayload state = new ProgressionPayload(false, 0, 0, 0L, 0, 0);
    /**
     * Set by the first handle() after login and cleared on logout.
     */
    public static boolean received;

    private ClientProgression() {
    }

    public static void handle(ProgressionPayload payload) {
        state = payload;
        received = true;
    }

    public static SorcererCharacter character() {
        // byId is consulted only when power is on; otherwise there is no character.
        return state.power() ? SorcererCharacter.byId(state.character()) : null;
    }

    public static boolean gojo() {
        return character() == SorcererCharacter.GOJO;
    }

    public static boolean choso() {
        return character() == SorcererCharacter.CHOSO;
    }

    public static boolean dabura() {
        return character() == SorcererCharacter.DABURA;
    }

    public static boolean uraume() {
        return character() == SorcererCharacter.URAUME;
    }

    public static boolean geto() {
        return character() == SorcererCharacter.GETO;
    }

    public static boolean jogo() {
        return character() == SorcererCharacter.JOGO;
    }

    public static boolean todo() {
        return character() == SorcererCharacter.TODO;
    }

    public static boolean mahito() {
        return character() == SorcererCharacter.MAHITO;
    }

    public static boolean megumi() {
        return character() == SorcererCharacter.MEGUMI;
    }

    public static boolean yuta() {
        return character() == SorcererCharacter.YUTA;
    }

    public static boolean toji() {
        return character() == SorcererCharacter.TOJI;
    }

    public static boolean yuji() {
        return character() == SorcererCharacter.YUJI;
    }

    public static boolean slashes() {
        // True for either of two characters.
        return sukuna() || yuji();
    }

    public static boolean sukuna() {
        return character() == SorcererCharacter.SUKUNA;
    }

    /**
     * For Yuji, with a technique threshold of 5 and 3 fingers, the result is false whatever the
     * unlock flags say. A threshold of 0 falls back to the flags, and any other character always
     * uses the flags.
     */
    public static boolean has(Technique technique) {
        // Yuji's finger-gated techniques unlock by finger count instead of the unlock flags.
        return technique.availableFor(character()) && (yuji() && YujiRules.threshold(technique) > 0
                ? state.fingers() >= YujiRules.threshold(technique)
                : ProgressionRules.unlocked(state.unlocked(), state.unlockedExtra(), technique));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resets to the same default as the field initialiser, so the next session starts with no
        // character.
        state = new ProgressionPayload(false, 0, 0, 0L, 0, 0);
        received = false;
    }
}
