/*
 * Turns the mod's key bindings, mouse buttons and scroll wheel into server payloads on the client,
 * and picks what each key does from the local player's current character. Raw keyboard and mouse
 * events put presses of the slash, grid, Six Eyes and Purple bindings into per-key queues,
 * together with whether Shift was down at that moment. Once per tick, the post-tick handler drains
 * binding clicks and those queues and routes them through one branch per character. Static flags
 * track techniques that are held rather than tapped, so the matching release payload goes out when
 * the key comes up, a screen opens, or the player is stunned, knocked out or bisected. The scroll
 * handler reads the Blue hold flags and follow distances that the tick handler sets when a Blue
 * starts.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.BlackFlash;
import com.valmetra.entity.AmplifiedBlueEntity;
import com.valmetra.entity.BlueEntity;
import com.valmetra.network.AmplifiedDistancePayload;
import com.valmetra.network.BloodArtActionPayload;
import com.valmetra.network.BlueActionPayload;
import com.valmetra.network.BoogieActionPayload;
import com.valmetra.network.DomainActionPayload;
import com.valmetra.network.IceActionPayload;
import com.valmetra.network.JogoActionPayload;
import com.valmetra.network.LightActionPayload;
import com.valmetra.network.ProgressionActionPayload;
import com.valmetra.network.PurpleActionPayload;
import com.valmetra.network.RctActionPayload;
import com.valmetra.network.RedActionPayload;
import com.valmetra.network.SlashActionPayload;
import com.valmetra.network.SukunaFormActionPayload;
import com.valmetra.network.TenShadowsActionPayload;
import com.valmetra.network.ToggleAutoRctPayload;
import com.valmetra.network.ToggleDomainAmplificationPayload;
import com.valmetra.network.ToggleFistsPayload;
import com.valmetra.network.ToggleInfinityPayload;
import com.valmetra.network.ToggleMahoragaPayload;
import com.valmetra.network.ToggleSimpleDomainPayload;
import com.valmetra.network.ToggleSixEyesPayload;
import com.valmetra.network.TojiDashActionPayload;
import com.valmetra.network.YutaActionPayload;
import com.valmetra.progression.Technique;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayDeque;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ModKeyBindings {

    /**
     * Every binding built in onRegisterKeyMappings uses this category. The category itself is also
     * registered there, so the controls screen can group the bindings under it.
     */
    public static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(ValmeTra.id("gojo_jujutsu"));

    /**
     * In-game conflict contexts that are only active for the characters owning the shared keys.
     */
    private enum PowerKeyContext implements IKeyConflictContext {
        /** Active when the player has neither slashes nor Todo's technique. */
        GOJO,
        /** Active while the player has slashes. */
        SLASHES,
        /** Active while the player has Todo's technique. */
        TODO;

        /**
         * The in-game check comes first, so none of these contexts is active while a screen holds
         * input. Only after that does the character decide, and GOJO is active exactly when
         * neither of the other two is.
         */
        @Override
        public boolean isActive() {
            if (!KeyConflictContext.IN_GAME.isActive()) {
                return false;
            }
            return switch (this) {
                case GOJO -> !ClientProgression.slashes() && !ClientProgression.todo();
                case SLASHES -> ClientProgression.slashes();
                case TODO -> ClientProgression.todo();
            };
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return other == this || other == KeyConflictContext.IN_GAME;
        }
    }

    /**
     * These fields stay null until onRegisterKeyMappings assigns them. The tick handler resets all
     * state and returns while any binding in its null check is still unset.
     */
    public static KeyMapping BLUE_KEY;
    public static KeyMapping BOOGIE_KEY;
    public static KeyMapping INFINITY_KEY;
    public static KeyMapping DOMAIN_KEY;
    /**
     * Read before the character branches in the tick, and only acted on for Yuji, so it works
     * whichever later branch then runs.
     */
    public static KeyMapping YUJI_GRID_KEY;
    /** Six Eyes key; what it toggles depends on the current character and Shift. */
    public static KeyMapping SIX_EYES_KEY;
    /** Opens the techniques menu. */
    public static KeyMapping MENU_KEY;

    /** Six Eyes presses, holding the sneak state at press time; drained on the client tick. */
    private static final java.util.ArrayDeque<Boolean> SIX_EYES_PRESSES = new java.util.ArrayDeque<>();

    /** Records key presses together with the sneak state at press time. */
    @SubscribeEvent
    public static void onPurpleKey(InputEvent.Key event) {
        // Raw key events arrive before the tick's consumeClick loops run, so the Shift state
        // queued here is the one at the moment the key went down, even if Shift is released before
        // the tick.
        Minecraft client = Minecraft.getInstance();
        // Keys pressed with no player or with a screen open are not queued, which matches the tick
        // handler discarding presses made behind menus.
        if (client.player == null || client.gui.screen() != null) {
            return;
        }
        boolean shiftDown = client.options.keyShift.isDown();
        // Action 1 is GLFW's press code, so held-key repeats (2) and releases (0) are not queued
        // for slash, grid or Six Eyes. Slash and grid presses are only queued while the character
        // has slashes. The null checks cover events that arrive before the bindings are
        // registered.
        if (SLASH_KEY != null && ClientProgression.slashes() && event.getAction() == 1
                && SLASH_KEY.matches(event.getKeyEvent())) SLASH_PRESSES.addLast(shiftDown);
        if (GRID_KEY != null && ClientProgression.slashes() && event.getAction() == 1
                && GRID_KEY.matches(event.getKeyEvent())) GRID_PRESSES.addLast(shiftDown);
        if (SIX_EYES_KEY != null && event.getAction() == 1
                && SIX_EYES_KEY.matches(event.getKeyEvent())) SIX_EYES_PRESSES.addLast(shiftDown);
        // Purple also records repeat events, not only the initial press.
        if (PURPLE_KEY != null && event.getAction() != 0
                && PURPLE_KEY.matches(event.getKeyEvent())) PURPLE_PRESSES.addLast(shiftDown);
    }

    @SubscribeEvent
    public static void onMouseBinding(InputEvent.MouseButton.Pre event) {
        // Mirrors the keyboard recorder for bindings that have been rebound to mouse buttons, so
        // slash, grid, Six Eyes and Purple keep their press-time Shift state on a mouse too.
        Minecraft client = Minecraft.getInstance();
        // Only button presses are recorded, not releases.
        if (client.player == null || client.gui.screen() != null || event.getAction() != 1) {
            return;
        }
        // getOrCreate turns the raw GLFW button number into the key object that KeyMapping.matches
        // compares against.
        InputConstants.Key pressed = InputConstants.Type.MOUSE.getOrCreate(event.getButton());
        boolean shiftDown = client.options.keyShift.isDown();
        // Uses the same gating as the keyboard path: slash and grid presses only while the
        // character has slashes, Six Eyes and Purple for any character.
        if (ClientProgression.slashes() && SLASH_KEY.matches(pressed)) SLASH_PRESSES.addLast(shiftDown);
        if (ClientProgression.slashes() && GRID_KEY.matches(pressed)) GRID_PRESSES.addLast(shiftDown);
        if (SIX_EYES_KEY.matches(pressed)) SIX_EYES_PRESSES.addLast(shiftDown);
        if (PURPLE_KEY.matches(pressed)) PURPLE_PRESSES.addLast(shiftDown);
    }

    /**
     * Last RCT held state sent to the server. Each branch compares the key's current held state
     * with it and sends an RctActionPayload only when the two differ.
     */
    private static boolean usingRct = false;
    /**
     * Latches after one auto-RCT toggle and stays set until the key reads as up, so holding the
     * key down sends a single toggle.
     */
    private static boolean autoRctHeld = false;
    /**
     * Set when a Red start payload (code 0 or 1) is sent, and cleared when the release payload
     * (code 2) goes out.
     */
    private static boolean holdingRed = false;
    /**
     * Set by a Shift+Blue press, and cleared once Blue is released or a screen opens, at which
     * point code 2 is sent.
     */
    private static boolean holdingAmplified = false;
    /**
     * Set by a plain Blue press, and cleared through releaseNormalBlue, which sends code 3.
     */
    private static boolean holdingNormalBlue = false;
    /**
     * Starting value only. It is recomputed each time a normal Blue starts and then moved by
     * scrolling.
     */
    private static double normalFollowDistance = 6.4;
    /**
     * Starting value only. It is recomputed each time an amplified Blue starts and then moved by
     * scrolling.
     */
    private static double followDistance = 8.0;

    /** Whether the player is currently holding amplified Blue. */
    public static boolean isHoldingAmplified() {
        // Also true while ClientYuta reports holding amplified Blue, so the scroll handler adjusts
        // this distance for Yuta as well.
        return holdingAmplified || ClientYuta.holding(Technique.AMPLIFIED_BLUE);
    }

    /** Follow distance of the held amplified Blue, adjusted by scrolling. */
    public static double getFollowDistance() {
        // Holds the value last set on an amplified Blue start or by scrolling, always after
        // AmplifiedBlueEntity.clampDistance.
        return followDistance;
    }

    public static boolean isHoldingNormalBlue() {
        // Also true while ClientYuta reports holding Blue. The scroll handler checks this before
        // the amplified case, so normal Blue takes priority.
        return holdingNormalBlue || ClientYuta.holding(Technique.BLUE);
    }

    public static double getNormalFollowDistance() {
        return normalFollowDistance;
    }

    /**
     * Does nothing unless a normal Blue is held, so callers can invoke it every tick. The flag is
     * cleared before the send, so the hold ends locally even when no payload can go out.
     */
    private static void releaseNormalBlue() {
        if (!holdingNormalBlue) return;
        holdingNormalBlue = false;
        // Without a connection, for example while the world is being left, the release payload is
        // skipped.
        if (Minecraft.getInstance().getConnection() != null) {
            ClientPacketDistributor.sendToServer(new BlueActionPayload((byte) 3));
        }
    }

    /** Grid presses, holding the sneak state at press time. */
    private static final java.util.ArrayDeque<Boolean> GRID_PRESSES = new java.util.ArrayDeque<>();

    /**
     * Set by a plain slash press and cleared by releaseSlash, which sends code 1. While it is set,
     * further plain presses do not restart the hold.
     */
    private static boolean holdingSlash = false;
    /**
     * Sukuna's Slash Storm hold, started with code 8 or 12 and ended through releaseStorm with
     * code 9.
     */
    private static boolean holdingStorm = false;
    /**
     * Shared by Choso's domain-key hold and Yuji's grid-key hold. Both start with code 10 and end
     * through releaseBlood with code 11.
     */
    private static boolean holdingBlood = false;
    /**
     * Dabura's Red-key hold. It ends with RELEASE_LIGHT on key-up, or with CANCEL_HELD when the
     * hold is interrupted.
     */
    private static boolean holdingLight = false;
    /**
     * Dabura's barrage, started from the Infinity key and ended with RELEASE_BARRAGE.
     */
    private static boolean holdingBarrage = false;
    /**
     * Countdown set to 30 by sendLight. While it is above zero, the tick keeps sending aim updates
     * even when no light key is held.
     */
    private static int daburaAimTicks = 0;
    /**
     * Last aim direction sent to the server. A new aim update is sent only once the camera has
     * moved measurably away from it.
     */
    private static Vec3 lastDaburaAim = Vec3.ZERO;
    /** Purple presses, holding the sneak state at press time. */
    private static final java.util.ArrayDeque<Boolean> PURPLE_PRESSES = new java.util.ArrayDeque<>();
    /** Slash presses, holding the sneak state at press time. */
    private static final java.util.ArrayDeque<Boolean> SLASH_PRESSES = new java.util.ArrayDeque<>();

    public static KeyMapping RED_KEY;
    public static KeyMapping MAHORAGA_KEY;
    /**
     * Its clicks are drained, not read. Slash presses reach the tick through SLASH_PRESSES so that
     * each one keeps its press-time Shift state.
     */
    public static KeyMapping SLASH_KEY;
    public static KeyMapping WORLD_SLASH_KEY;
    /** Held input for Sukuna's Slash Storm; Shift selects the alternate action. */
    public static KeyMapping SLASH_STORM_KEY;
    /**
     * Handled like SLASH_KEY through GRID_PRESSES. For Yuji a grid press starts the blood hold
     * instead of a grid slash.
     */
    public static KeyMapping GRID_KEY;
    public static KeyMapping RCT_KEY;
    public static KeyMapping AUTO_RCT_KEY;
    /**
     * Each click on this key is paired with one PURPLE_PRESSES entry. When the queue is empty, the
     * current Shift state is used instead.
     */
    public static KeyMapping PURPLE_KEY;
    public static KeyMapping COMBAT_KEY;
    public static KeyMapping SIMPLE_DOMAIN_KEY;

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Default keys: C for Boogie, Blue and Grid, and Z for Red and Slash, told apart by the
        // three character contexts. Most other bindings use plain IN_GAME. Each binding
        // constructed here is also registered with the event below.
        BOOGIE_KEY = new KeyMapping("key.valmetra.boogie_woogie",
                PowerKeyContext.TODO,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_C,
                CATEGORY);
        event.register(BOOGIE_KEY);
        BLUE_KEY = new KeyMapping("key.valmetra.blue",
                PowerKeyContext.GOJO,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_C,
                CATEGORY);
        INFINITY_KEY = new KeyMapping("key.valmetra.infinity",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_N,
                CATEGORY);
        DOMAIN_KEY = new KeyMapping("key.valmetra.domain",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_V,
                CATEGORY);
        YUJI_GRID_KEY = new KeyMapping("key.valmetra.yuji_grid",
                PowerKeyContext.SLASHES,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_X,
                CATEGORY);
        RED_KEY = new KeyMapping("key.valmetra.red",
                PowerKeyContext.GOJO,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_Z,
                CATEGORY);
        SLASH_KEY = new KeyMapping("key.valmetra.slash",
                PowerKeyContext.SLASHES,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_Z,
                CATEGORY);
        GRID_KEY = new KeyMapping("key.valmetra.slash_grid",
                PowerKeyContext.SLASHES,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_C,
                CATEGORY);
        RCT_KEY = new KeyMapping("key.valmetra.rct",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_B,
                CATEGORY);
        AUTO_RCT_KEY = new KeyMapping("key.valmetra.auto_rct",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_G,
                CATEGORY);
        PURPLE_KEY = new KeyMapping("key.valmetra.purple",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_X,
                CATEGORY);
        COMBAT_KEY = new KeyMapping("key.valmetra.combat",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_R,
                CATEGORY);
        SIX_EYES_KEY = new KeyMapping("key.valmetra.six_eyes",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_H,
                CATEGORY);
        SIMPLE_DOMAIN_KEY = new KeyMapping("key.valmetra.simple_domain",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_J,
                CATEGORY);
        MAHORAGA_KEY = new KeyMapping("key.valmetra.mahoraga",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_Y,
                CATEGORY);
        event.register(MAHORAGA_KEY);
        WORLD_SLASH_KEY = new KeyMapping("key.valmetra.world_slash",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_K,
                CATEGORY);
        event.register(WORLD_SLASH_KEY);
        SLASH_STORM_KEY = new KeyMapping("key.valmetra.slash_storm",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_N,
                CATEGORY);
        event.register(SLASH_STORM_KEY);
        // Registers the shared category so the bindings grouped under it have a heading in the
        // controls screen.
        event.registerCategory(CATEGORY);
        MENU_KEY = new KeyMapping("key.valmetra.techniques",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_M,
                CATEGORY);
        event.register(MENU_KEY);
        event.register(SIX_EYES_KEY);
        event.register(BLUE_KEY);
        event.register(INFINITY_KEY);
        event.register(DOMAIN_KEY);
        event.register(YUJI_GRID_KEY);
        event.register(RED_KEY);
        event.register(SLASH_KEY);
        event.register(GRID_KEY);
        event.register(RCT_KEY);
        event.register(AUTO_RCT_KEY);
        event.register(PURPLE_KEY);
        event.register(COMBAT_KEY);
        event.register(SIMPLE_DOMAIN_KEY);
    }

    /**
     * Runs once at the end of each client tick. It first cleans up holds that have gone stale,
     * then handles the menu and auto-RCT keys, then runs exactly one character branch or the
     * stunned and knockout tail.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With any listed binding missing, or no player or level, every hold flag, the aim state
        // and all four queues are reset locally. No release payloads are sent, so a new world
        // starts from a clean state.
        if (BLUE_KEY == null || INFINITY_KEY == null || DOMAIN_KEY == null || RED_KEY == null
                || RCT_KEY == null || AUTO_RCT_KEY == null || COMBAT_KEY == null
                || PURPLE_KEY == null || SIX_EYES_KEY == null || GRID_KEY == null
                || SIMPLE_DOMAIN_KEY == null || WORLD_SLASH_KEY == null
                || SLASH_STORM_KEY == null
                || mc.player == null || mc.level == null) {
            holdingAmplified = false;
            holdingNormalBlue = false;
            holdingRed = false;
            usingRct = false;
            autoRctHeld = false;
            holdingSlash = false;
            holdingStorm = false;
            holdingBlood = false;
            holdingLight = false;
            holdingBarrage = false;
            daburaAimTicks = 0;
            lastDaburaAim = Vec3.ZERO;
            PURPLE_PRESSES.clear();
            SLASH_PRESSES.clear();
            GRID_PRESSES.clear();
            SIX_EYES_PRESSES.clear();
            return;
        }

        // Runs before the character branches, so it also ends a light hold after a character
        // change. An interrupted hold sends CANCEL_HELD rather than the RELEASE_LIGHT that a
        // normal key-up sends.
        if (holdingLight
                && (!ClientProgression.dabura() || mc.gui.screen() != null
                || ClientKnockout.localActive() || ClientBisect.localActive()
                || ClientDomain.stunned())) {
            holdingLight = false;
            sendLight(LightActionPayload.CANCEL_HELD);
        }
        // Stops the aim-update countdown as soon as the character is no longer Dabura, so no aim
        // updates go out for another character.
        if (!ClientProgression.dabura()) daburaAimTicks = 0;
        // Releasing Infinity, the key that starts the barrage, also ends it with RELEASE_BARRAGE.
        if (holdingBarrage
                && (!ClientProgression.dabura() || mc.gui.screen() != null
                || ClientKnockout.localActive() || ClientBisect.localActive() || ClientDomain.stunned()
                || !INFINITY_KEY.isDown())) {
            holdingBarrage = false;
            sendLight(LightActionPayload.RELEASE_BARRAGE);
        }
        // Only Yuji and Choso start the blood hold, so it is ended once the character is neither
        // of them.
        if (holdingBlood && !ClientProgression.yuji() && !ClientProgression.choso()) releaseBlood();

        // While knocked out or bisected, menu and auto-RCT presses are discarded.
        if (ClientKnockout.localActive() || ClientBisect.localActive()) {
            // Draining here leaves nothing for the menu and auto-RCT loops below. Other bindings
            // are drained later in the stunned and knockout tail.
            while (MENU_KEY.consumeClick()) { }
            while (AUTO_RCT_KEY.consumeClick()) { }
        }

        // Each click made while no screen is open sends ProgressionActionPayload(-1) and then
        // opens TechniqueScreen. Clicks made while a screen is open are consumed and dropped.
        while (MENU_KEY.consumeClick()) {
            if (mc.gui.screen() == null) {
                ClientPacketDistributor.sendToServer(new ProgressionActionPayload(-1));
                mc.gui.setScreen(new TechniqueScreen());
            }
        }
        // Sends slash code 3 for Yuji only, and only without a screen, stun, knockout or bisect.
        // Clicks from other characters are consumed without effect.
        while (YUJI_GRID_KEY.consumeClick()) {
            if (ClientProgression.yuji() && mc.gui.screen() == null
                    && !ClientDomain.stunned()
                    && !ClientKnockout.localActive() && !ClientBisect.localActive()) {
                sendSlash((byte) 3);
            }
        }
        // Shift state goes with the toggle. autoRctHeld blocks further toggles until the check
        // below sees the key up.
        while (AUTO_RCT_KEY.consumeClick()) {
            if (mc.gui.screen() == null && !autoRctHeld) {
                autoRctHeld = true;
                ClientPacketDistributor.sendToServer(new ToggleAutoRctPayload(mc.options.keyShift.isDown()));
            }
        }
        if (!AUTO_RCT_KEY.isDown()) {
            autoRctHeld = false;
        }

        if (!ClientDomain.stunned() && !ClientKnockout.localActive() && !ClientBisect.localActive()) {
            // Characters that can gain Domain Amplification: Shift+press toggles it, a plain press
            // toggles Six Eyes for slash users and fists for everyone else.
            if (Technique.DOMAIN_AMPLIFICATION.availableFor(ClientProgression.character())) {
                // Clicks are drained and the queue is read instead, so each toggle uses the Shift
                // state from the moment of the press. Because both the clicks and the queue are
                // emptied here, later Six Eyes handling in this tick only sees input when Domain
                // Amplification is unavailable.
                while (SIX_EYES_KEY.consumeClick()) { }
                Boolean eyePress;
                while ((eyePress = SIX_EYES_PRESSES.pollFirst()) != null) {
                    // Entries from presses made behind a screen are dropped, not kept for later.
                    if (mc.gui.screen() != null) continue;
                    if (eyePress) {
                        ClientPacketDistributor.sendToServer(ToggleDomainAmplificationPayload.INSTANCE);
                    } else if (ClientProgression.slashes()) {
                        ClientPacketDistributor.sendToServer(ToggleSixEyesPayload.INSTANCE);
                    } else {
                        ClientPacketDistributor.sendToServer(ToggleFistsPayload.INSTANCE);
                    }
                }
            }
            // Shift+Simple Domain for Sukuna sends form action 0. Because these clicks are
            // consumed here, the Simple Domain toggle further down only receives plain presses
            // from Sukuna.
            if (ClientProgression.sukuna() && mc.options.keyShift.isDown()) {
                while (SIMPLE_DOMAIN_KEY.consumeClick()) {
                    if (mc.gui.screen() == null) {
                        ClientPacketDistributor.sendToServer(new SukunaFormActionPayload(0));
                    }
                }
            }
            // Choso: the Domain key is held for the blood action, the Red, Blue, Purple and
            // Infinity keys each cast one blood art, and Simple Domain, RCT and combat keep their
            // usual roles.
            if (ClientProgression.choso()) {
                while (DOMAIN_KEY.consumeClick()) {
                    // The hold starts once per press. A second click while the hold is active is
                    // ignored until releaseBlood runs.
                    if (mc.gui.screen() == null && !holdingBlood) {
                        holdingBlood = true;
                        sendSlash((byte) 10);
                    }
                }
                // Releases the hold on key-up or when a screen opens. The release payload is code
                // 11, sent by releaseBlood.
                if (holdingBlood && (!DOMAIN_KEY.isDown() || mc.gui.screen() != null)) releaseBlood();
                while (RED_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(new BloodArtActionPayload(Technique.PIERCING_BLOOD.id));
                while (BLUE_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(new BloodArtActionPayload(Technique.SLICING_EXORCISM.id));
                while (PURPLE_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(new BloodArtActionPayload(Technique.SUPERNOVA.id));
                while (INFINITY_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(new BloodArtActionPayload(Technique.FLOWING_RED_SCALE.id));
                while (SIMPLE_DOMAIN_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(ToggleSimpleDomainPayload.INSTANCE);
                // Clicks are irrelevant for RCT. The held state is required together with having
                // no screen open, so opening a screen counts as letting go and sends false.
                while (RCT_KEY.consumeClick()) { }
                boolean rctNow = RCT_KEY.isDown() && mc.gui.screen() == null;
                if (rctNow != usingRct) { usingRct = rctNow; ClientPacketDistributor.sendToServer(new RctActionPayload(rctNow)); }
                while (COMBAT_KEY.consumeClick()) if (mc.gui.screen() == null) ClientCombat.toggle();
                // Drains the bindings Choso does not use, so clicks made now cannot fire if the
                // character changes later.
                for (KeyMapping binding : new KeyMapping[]{
                        DOMAIN_KEY, SLASH_KEY, GRID_KEY, MAHORAGA_KEY,
                        WORLD_SLASH_KEY, SLASH_STORM_KEY, BOOGIE_KEY}) {
                    while (binding.consumeClick()) { }
                }
                // Queues are cleared on every exit path, so presses recorded for a character that
                // never reads them cannot pile up or fire after a switch.
                SLASH_PRESSES.clear();
                GRID_PRESSES.clear();
                PURPLE_PRESSES.clear();
                SIX_EYES_PRESSES.clear();
                return;
            }
            // Dabura: Red is held for light, Infinity starts a barrage with the Shift state, Blue
            // casts Solid Light with the Shift state, and Purple casts Darkness.
            if (ClientProgression.dabura()) {
                // The light hold starts with PRESS_LIGHT and ends with RELEASE_LIGHT when Red is released.
                while (RED_KEY.consumeClick()) if (mc.gui.screen() == null && !holdingLight) {
                    holdingLight = true;
                    sendLight(LightActionPayload.PRESS_LIGHT);
                }
                if (holdingLight && !RED_KEY.isDown()) {
                    holdingLight = false;
                    sendLight(LightActionPayload.RELEASE_LIGHT);
                }
                // Starts at most one barrage per hold. The pre-branch check sends RELEASE_BARRAGE
                // once Infinity is no longer down.
                while (INFINITY_KEY.consumeClick()) if (mc.gui.screen() == null && !holdingBarrage) {
                    holdingBarrage = true;
                    sendLight(Technique.LIGHT_BARRAGE.id, mc.options.keyShift.isDown());
                }
                while (BLUE_KEY.consumeClick()) if (mc.gui.screen() == null)
                    sendLight(Technique.SOLID_LIGHT.id, mc.options.keyShift.isDown());
                while (PURPLE_KEY.consumeClick()) if (mc.gui.screen() == null) sendLight(Technique.DARKNESS.id);
                // Keep the server's aim in sync while a light technique is active.
                if (mc.gui.screen() == null
                        && (holdingLight || holdingBarrage || daburaAimTicks > 0)) {
                    Vec3 aim = daburaCameraAim();
                    // Both vectors are unit look directions. A squared distance of 0.000019 is a
                    // chord of about 0.0044, roughly a quarter of a degree, so tiny camera jitter
                    // sends nothing.
                    if (aim.distanceToSqr(lastDaburaAim) > 0.000019) {
                        lastDaburaAim = aim;
                        ClientPacketDistributor.sendToServer(new LightActionPayload(LightActionPayload.UPDATE_AIM, false, aim));
                    }
                }
                // Decrements after the check. A cast sets 30, which gives aim updates on the cast
                // tick and the 29 ticks that follow.
                if (daburaAimTicks > 0) daburaAimTicks--;
                while (SIMPLE_DOMAIN_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(ToggleSimpleDomainPayload.INSTANCE);
                while (RCT_KEY.consumeClick()) { }
                boolean rctNow = RCT_KEY.isDown() && mc.gui.screen() == null;
                if (rctNow != usingRct) { usingRct = rctNow; ClientPacketDistributor.sendToServer(new RctActionPayload(rctNow)); }
                while (COMBAT_KEY.consumeClick()) if (mc.gui.screen() == null) ClientCombat.toggle();
                for (KeyMapping binding : new KeyMapping[] {
                        DOMAIN_KEY, SLASH_KEY, GRID_KEY, INFINITY_KEY,
                        MAHORAGA_KEY, WORLD_SLASH_KEY, SLASH_STORM_KEY, BOOGIE_KEY }) {
                    // Drain unused bindings so stale clicks cannot fire later.
                    while (binding.consumeClick()) { }
                }
                SLASH_PRESSES.clear();
                GRID_PRESSES.clear();
                PURPLE_PRESSES.clear();
                SIX_EYES_PRESSES.clear();
                return;
            }
            // Uraume: Red casts Frost Calm, or Maximum Frost Calm with Shift, and Blue casts
            // Icefall.
            if (ClientProgression.uraume()) {
                while (RED_KEY.consumeClick()) if (mc.gui.screen() == null) {
                    Technique cast = mc.options.keyShift.isDown()
                            ? Technique.MAXIMUM_FROST_CALM : Technique.FROST_CALM;
                    ClientPacketDistributor.sendToServer(new IceActionPayload(cast.id));
                }
                while (BLUE_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(new IceActionPayload(Technique.ICEFALL.id));
                while (SIMPLE_DOMAIN_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(ToggleSimpleDomainPayload.INSTANCE);
                while (RCT_KEY.consumeClick()) { }
                boolean rctNow = RCT_KEY.isDown() && mc.gui.screen() == null;
                if (rctNow != usingRct) { usingRct = rctNow; ClientPacketDistributor.sendToServer(new RctActionPayload(rctNow)); }
                while (COMBAT_KEY.consumeClick()) if (mc.gui.screen() == null) ClientCombat.toggle();
                for (KeyMapping binding : new KeyMapping[] {
                        SLASH_KEY, GRID_KEY, INFINITY_KEY, PURPLE_KEY, DOMAIN_KEY,
                        MAHORAGA_KEY, WORLD_SLASH_KEY, SLASH_STORM_KEY, BOOGIE_KEY }) {
                    while (binding.consumeClick()) { }
                }
                SLASH_PRESSES.clear();
                GRID_PRESSES.clear();
                PURPLE_PRESSES.clear();
                SIX_EYES_PRESSES.clear();
                return;
            }
            // Jogo: Blue sends action 0, Purple sends action 3, and Domain opens a domain without
            // the Shift flag.
            if (ClientProgression.jogo()) {
                while (BLUE_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(new JogoActionPayload(0));
                // Red is held; ClientJogo tracks whether it is down.
                while (RED_KEY.consumeClick()) { }
                // Called every tick with the current held state, false while a screen is open.
                // ClientJogo receives both the start and the end of the flame hold this way.
                ClientJogo.flameInput(RED_KEY.isDown() && mc.gui.screen() == null);
                while (PURPLE_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(new JogoActionPayload(3));
                while (DOMAIN_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(new DomainActionPayload(false));
                while (SIX_EYES_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(ToggleFistsPayload.INSTANCE);
                while (SIMPLE_DOMAIN_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(ToggleSimpleDomainPayload.INSTANCE);
                while (RCT_KEY.consumeClick()) { }
                boolean rctNow = RCT_KEY.isDown() && mc.gui.screen() == null;
                if (rctNow != usingRct) { usingRct = rctNow; ClientPacketDistributor.sendToServer(new RctActionPayload(rctNow)); }
                while (COMBAT_KEY.consumeClick()) if (mc.gui.screen() == null) ClientCombat.toggle();
                for (KeyMapping binding : new KeyMapping[] {
                        SLASH_KEY, GRID_KEY, INFINITY_KEY, MAHORAGA_KEY, WORLD_SLASH_KEY,
                        SLASH_STORM_KEY, BOOGIE_KEY }) {
                    while (binding.consumeClick()) { }
                }
                SLASH_PRESSES.clear();
                GRID_PRESSES.clear();
                PURPLE_PRESSES.clear();
                SIX_EYES_PRESSES.clear();
                return;
            }
            if (ClientProgression.todo()) {
                while (BOOGIE_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(BoogieActionPayload.INSTANCE);
                while (MAHORAGA_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(ToggleMahoragaPayload.INSTANCE);
                while (SIX_EYES_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(ToggleFistsPayload.INSTANCE);
                while (SIMPLE_DOMAIN_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(ToggleSimpleDomainPayload.INSTANCE);
                while (RCT_KEY.consumeClick()) { }
                boolean rctNow = RCT_KEY.isDown() && mc.gui.screen() == null;
                if (rctNow != usingRct) { usingRct = rctNow; ClientPacketDistributor.sendToServer(new RctActionPayload(rctNow)); }
                while (COMBAT_KEY.consumeClick()) if (mc.gui.screen() == null) ClientCombat.toggle();
                for (KeyMapping binding : new KeyMapping[] {
                        BLUE_KEY, RED_KEY, SLASH_KEY, GRID_KEY, PURPLE_KEY,
                        INFINITY_KEY, DOMAIN_KEY, MAHORAGA_KEY, WORLD_SLASH_KEY,
                        SLASH_STORM_KEY }) {
                    while (binding.consumeClick()) { }
                }
                SLASH_PRESSES.clear();
                GRID_PRESSES.clear();
                PURPLE_PRESSES.clear();
                SIX_EYES_PRESSES.clear();
                return;
            }
            while (BOOGIE_KEY.consumeClick()) { }
            // Mahito and Geto share the transfigured-human controls. Purple is acted on only for
            // Mahito, and the Domain and Infinity keys only when the character is not Geto.
            if (ClientProgression.mahito() || ClientProgression.geto()) {
                while (PURPLE_KEY.consumeClick()) if (mc.gui.screen() == null && ClientProgression.mahito())
                    ClientTransfiguredHumans.send(-5);
                while (BLUE_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientTransfiguredHumans.send(-2);
                while (RED_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientTransfiguredHumans.open();
                while (DOMAIN_KEY.consumeClick()) if (mc.gui.screen() == null && !ClientProgression.geto())
                    ClientPacketDistributor.sendToServer(new DomainActionPayload(false));
                while (SIMPLE_DOMAIN_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(ToggleSimpleDomainPayload.INSTANCE);
                while (RCT_KEY.consumeClick()) { }
                boolean rctNow = RCT_KEY.isDown() && mc.gui.screen() == null;
                if (rctNow != usingRct) { usingRct = rctNow; ClientPacketDistributor.sendToServer(new RctActionPayload(rctNow)); }
                while (INFINITY_KEY.consumeClick()) if (mc.gui.screen() == null && !ClientProgression.geto())
                    ClientPacketDistributor.sendToServer(new ToggleInfinityPayload(false));
                while (SIX_EYES_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(ToggleFistsPayload.INSTANCE);
                while (COMBAT_KEY.consumeClick()) if (mc.gui.screen() == null) ClientCombat.toggle();
                for (KeyMapping binding : new KeyMapping[] {
                        BLUE_KEY, RED_KEY, SLASH_KEY, GRID_KEY, PURPLE_KEY,
                        MAHORAGA_KEY, WORLD_SLASH_KEY, SLASH_STORM_KEY }) {
                    while (binding.consumeClick()) { }
                }
                SLASH_PRESSES.clear();
                GRID_PRESSES.clear();
                PURPLE_PRESSES.clear();
                SIX_EYES_PRESSES.clear();
                return;
            }
            // Megumi: Blue sends TenShadowsActionPayload(-2), Red opens the Ten Shadows selection,
            // and Mahoraga toggles directly.
            if (ClientProgression.megumi()) {
                while (MAHORAGA_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(ToggleMahoragaPayload.INSTANCE);
                while (BLUE_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(new TenShadowsActionPayload(-2));
                while (RED_KEY.consumeClick()) if (mc.gui.screen() == null) ClientTenShadows.open();
                while (DOMAIN_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(new DomainActionPayload(false));
                while (SIX_EYES_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(ToggleFistsPayload.INSTANCE);
                while (SIMPLE_DOMAIN_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(ToggleSimpleDomainPayload.INSTANCE);
                while (RCT_KEY.consumeClick()) { }
                boolean rctNow = RCT_KEY.isDown() && mc.gui.screen() == null;
                if (rctNow != usingRct) { usingRct = rctNow; ClientPacketDistributor.sendToServer(new RctActionPayload(rctNow)); }
                while (COMBAT_KEY.consumeClick()) if (mc.gui.screen() == null) ClientCombat.toggle();
                for (KeyMapping binding : new KeyMapping[] {
                        BLUE_KEY, RED_KEY, SLASH_KEY, GRID_KEY, PURPLE_KEY,
                        INFINITY_KEY, DOMAIN_KEY, MAHORAGA_KEY, WORLD_SLASH_KEY,
                        SLASH_STORM_KEY }) {
                    while (binding.consumeClick()) { }
                }
                SLASH_PRESSES.clear();
                GRID_PRESSES.clear();
                PURPLE_PRESSES.clear();
                SIX_EYES_PRESSES.clear();
                return;
            }
            // Yuta: Red sends a beam, Blue sends a dash along the current look angle, and Infinity
            // does nothing.
            if (ClientProgression.yuta()) {
                while (RED_KEY.consumeClick()) if (mc.gui.screen() == null) ClientYuta.send(YutaActionPayload.BEAM);
                while (DOMAIN_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(new DomainActionPayload(false));
                while (BLUE_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(new TojiDashActionPayload(
                            mc.player.getLookAngle(), true));
                // Shift toggles Mahoraga; a plain press goes to Yuta's own action.
                while (MAHORAGA_KEY.consumeClick()) if (mc.gui.screen() == null) {
                    if (mc.options.keyShift.isDown()) {
                        ClientPacketDistributor.sendToServer(ToggleMahoragaPayload.INSTANCE);
                    } else {
                        ClientYuta.send(YutaActionPayload.SUMMON);
                    }
                }
                while (INFINITY_KEY.consumeClick()) { }
                while (SIX_EYES_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(ToggleFistsPayload.INSTANCE);
                while (SIMPLE_DOMAIN_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(ToggleSimpleDomainPayload.INSTANCE);
                while (RCT_KEY.consumeClick()) { }
                boolean rctNow = RCT_KEY.isDown() && mc.gui.screen() == null;
                if (rctNow != usingRct) {
                    usingRct = rctNow;
                    ClientPacketDistributor.sendToServer(new RctActionPayload(rctNow));
                }
                while (COMBAT_KEY.consumeClick()) if (mc.gui.screen() == null) ClientCombat.toggle();
                for (KeyMapping binding : new KeyMapping[] {
                        BLUE_KEY, RED_KEY, SLASH_KEY, GRID_KEY, PURPLE_KEY,
                        WORLD_SLASH_KEY, SLASH_STORM_KEY }) {
                    while (binding.consumeClick()) { }
                }
                SLASH_PRESSES.clear();
                GRID_PRESSES.clear();
                PURPLE_PRESSES.clear();
                SIX_EYES_PRESSES.clear();
                return;
            }
            // Toji: Domain dashes along the look angle, Red sends Blue action code 4, and Blue
            // dashes in the direction ClientTojiDash reports.
            if (ClientProgression.toji()) {
                while (DOMAIN_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(new TojiDashActionPayload(
                            mc.player.getLookAngle(), true));
                while (RED_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(new BlueActionPayload((byte) 4));
                while (BLUE_KEY.consumeClick()) if (mc.gui.screen() == null)
                    ClientPacketDistributor.sendToServer(new TojiDashActionPayload(
                            ClientTojiDash.direction()));
                while (COMBAT_KEY.consumeClick()) ClientCombat.toggle();
                // Drain every unused binding so stale presses cannot fire later.
                for (KeyMapping binding : new KeyMapping[] {
                        SLASH_KEY, GRID_KEY, RED_KEY, PURPLE_KEY, INFINITY_KEY,
                        DOMAIN_KEY, RCT_KEY, SIX_EYES_KEY, SIMPLE_DOMAIN_KEY,
                        MAHORAGA_KEY, AUTO_RCT_KEY, WORLD_SLASH_KEY, SLASH_STORM_KEY }) {
                    while (binding.consumeClick()) { }
                }
                SLASH_PRESSES.clear();
                GRID_PRESSES.clear();
                PURPLE_PRESSES.clear();
                SIX_EYES_PRESSES.clear();
                // Ends a normal Blue hold that may have started before the character changed to
                // Toji.
                releaseNormalBlue();
                return;
            }
            // The remaining characters use Simple Domain and Mahoraga as plain toggles.
            while (SIMPLE_DOMAIN_KEY.consumeClick()) if (mc.gui.screen() == null)
                ClientPacketDistributor.sendToServer(ToggleSimpleDomainPayload.INSTANCE);
            while (SIX_EYES_KEY.consumeClick()) { }
            Boolean eyesPress;
            while ((eyesPress = SIX_EYES_PRESSES.pollFirst()) != null) {
                if (mc.gui.screen() != null) continue;
                // Shift with Sukuna toggles amplification, and Shift without slashes toggles
                // fists. Every other case, meaning a plain press or Shift with slashes but not
                // Sukuna, toggles Six Eyes.
                if (eyesPress && ClientProgression.sukuna()) {
                    ClientPacketDistributor.sendToServer(ToggleDomainAmplificationPayload.INSTANCE);
                } else if (eyesPress && !ClientProgression.slashes()) {
                    ClientPacketDistributor.sendToServer(ToggleFistsPayload.INSTANCE);
                } else {
                    ClientPacketDistributor.sendToServer(ToggleSixEyesPayload.INSTANCE);
                }
            }
            while (MAHORAGA_KEY.consumeClick()) if (mc.gui.screen() == null)
                ClientPacketDistributor.sendToServer(ToggleMahoragaPayload.INSTANCE);
            // Slash users: Slash, Grid, Slash Storm, World Slash and Purple map to slash codes.
            // Domain uses the Shift flag only for Sukuna.
            if (ClientProgression.slashes()) {
                // Slash Storm is held; Shift picks the alternate action on press.
                while (SLASH_STORM_KEY.consumeClick()) {
                    // Storm code 12 with Shift or 8 without. A storm starts only for Sukuna and
                    // only once per hold.
                    if (ClientProgression.sukuna() && mc.gui.screen() == null && !holdingStorm) {
                        holdingStorm = true;
                        sendSlash(mc.options.keyShift.isDown()
                                ? (byte) 12
                                : (byte) 8);
                    }
                }
                if (holdingStorm
                        && (!SLASH_STORM_KEY.isDown() || mc.gui.screen() != null
                        || !ClientProgression.sukuna())) releaseStorm();
                // Slash and grid are handled from the press queues instead of consumeClick.
                while (RED_KEY.consumeClick()) { }
                while (SLASH_KEY.consumeClick()) { }
                while (GRID_KEY.consumeClick()) { }
                if (mc.gui.screen() == null) {
                    Boolean leftSneak;
                    // Shift+slash sends code 2 on each press. A plain press sends 0 only when no
                    // slash is held, so two plain presses queued before a release give a single
                    // start.
                    while ((leftSneak = SLASH_PRESSES.pollFirst()) != null) {
                        if (leftSneak) sendSlash((byte) 2);
                        else if (!holdingSlash) {
                            holdingSlash = true;
                            sendSlash((byte) 0);
                        }
                    }
                    Boolean gridSneak;
                    // For Yuji a grid press starts the blood hold. For anyone else it sends code 4
                    // when Shift was down at the press, or 3 when it was not.
                    while ((gridSneak = GRID_PRESSES.pollFirst()) != null) {
                        if (ClientProgression.yuji()) {
                            if (!holdingBlood) {
                                holdingBlood = true;
                                sendSlash((byte) 10);
                            }
                        } else {
                            sendSlash(Boolean.TRUE.equals(gridSneak)
                                    ? (byte) 4
                                    : (byte) 3);
                        }
                    }
                    while (WORLD_SLASH_KEY.consumeClick()) {
                        // Only Sukuna sends World Slash (code 7). Other slash users have their
                        // clicks consumed without effect.
                        if (ClientProgression.sukuna()) sendSlash((byte) 7);
                    }
                    while (PURPLE_KEY.consumeClick()) {
                        // Example: a queue holding [true] and two clicks gives code 6 for the
                        // first click, then for the second the current Shift state picks 6 or 5.
                        Boolean cleavePress = PURPLE_PRESSES.pollFirst();
                        if (ClientProgression.sukuna()) {
                            sendSlash(Boolean.TRUE.equals(cleavePress != null
                                    ? cleavePress : mc.options.keyShift.isDown())
                                    ? (byte) 6
                                    : (byte) 5);
                        }
                    }
                }
                // World Slash clicks made while a screen is open would otherwise wait until it
                // closes. Draining them here drops them.
                while (WORLD_SLASH_KEY.consumeClick()) { }
                // A held slash ends on key-up or when a screen opens, with code 1 sent by
                // releaseSlash.
                if (holdingSlash && (!SLASH_KEY.isDown() || mc.gui.screen() != null)) releaseSlash();
                // The blood hold for Yuji ends on grid key-up, when a screen opens, or once the
                // character stops being Yuji.
                if (holdingBlood && (!GRID_KEY.isDown() || mc.gui.screen() != null
                        || !ClientProgression.yuji())) releaseBlood();
                // Also discards entries left because a screen was open, so they cannot fire once
                // it closes.
                SLASH_PRESSES.clear();
                GRID_PRESSES.clear();
                PURPLE_PRESSES.clear();
                SIX_EYES_PRESSES.clear();
                // Yuji always opens a plain domain, and Sukuna passes the Shift flag. Other slash
                // users' clicks are consumed without effect.
                while (DOMAIN_KEY.consumeClick()) if (mc.gui.screen() == null) {
                    if (ClientProgression.yuji()) {
                        ClientPacketDistributor.sendToServer(new DomainActionPayload(false));
                    } else if (ClientProgression.sukuna()) {
                        ClientPacketDistributor.sendToServer(new DomainActionPayload(mc.options.keyShift.isDown()));
                    }
                }
                for (KeyMapping binding : new KeyMapping[]{
                        BLUE_KEY, INFINITY_KEY, PURPLE_KEY, SIX_EYES_KEY}) {
                    while (binding.consumeClick()) { }
                }
                // Ends any Gojo-style holds left over from before the character gained slashes.
                // Only normal Blue sends a release payload here, while Red and amplified Blue are
                // cleared locally.
                releaseNormalBlue();
                holdingAmplified = false;
                holdingRed = false;
                while (RCT_KEY.consumeClick()) { }
                boolean weaponRctNow = RCT_KEY.isDown() && mc.gui.screen() == null;
                if (weaponRctNow != usingRct) {
                    usingRct = weaponRctNow;
                    ClientPacketDistributor.sendToServer(new RctActionPayload(weaponRctNow));
                }
                while (COMBAT_KEY.consumeClick()) if (mc.gui.screen() == null) ClientCombat.toggle();
                return;
            }
            // Without slashes, any slash-related hold is released.
            SLASH_PRESSES.clear();
            GRID_PRESSES.clear();
            releaseSlash();
            releaseStorm();
            releaseBlood();
            while (SLASH_STORM_KEY.consumeClick()) { }
            while (SLASH_KEY.consumeClick()) { }
            while (GRID_KEY.consumeClick()) { }
            // Without slashes, World Slash sends PurpleActionPayload(2). Clicks are dropped while
            // a screen is open.
            while (WORLD_SLASH_KEY.consumeClick()) if (mc.gui.screen() == null)
                ClientPacketDistributor.sendToServer(new PurpleActionPayload(2));
            while (DOMAIN_KEY.consumeClick())
                ClientPacketDistributor.sendToServer(new DomainActionPayload(mc.options.keyShift.isDown()));
            // Red is held: the press starts it, the release sends a separate action.
            while (RED_KEY.consumeClick()) if (!holdingRed) {
                holdingRed = true;
                ClientPacketDistributor.sendToServer(new RedActionPayload(mc.options.keyShift.isDown()
                        ? (byte) 1 : (byte) 0));
            }
            if (holdingRed && !RED_KEY.isDown()) {
                holdingRed = false;
                ClientPacketDistributor.sendToServer(new RedActionPayload((byte) 2));
            }
            // RCT follows the key's held state; only changes are sent.
            while (RCT_KEY.consumeClick()) { }
            boolean itemRctNow = RCT_KEY.isDown() && mc.gui.screen() == null;
            if (itemRctNow != usingRct) {
                usingRct = itemRctNow;
                ClientPacketDistributor.sendToServer(new RctActionPayload(itemRctNow));
            }
            // Blue is held: Shift starts amplified Blue, a plain press starts normal Blue.
            while (BLUE_KEY.consumeClick()) {
                if (mc.gui.screen() != null || holdingNormalBlue || holdingAmplified) {
                    // Ignored while a screen is open or a Blue is already held.
                } else if (mc.options.keyShift.isDown()) {
                    if (!holdingAmplified) {
                        holdingAmplified = true;
                        // Starting distance is the gap from the amplified spawn point to the eyes,
                        // divided by the Black Flash multiplier and then clamped. For example, 8
                        // blocks with a multiplier of 2 gives 4 before clamping.
                        followDistance = AmplifiedBlueEntity.clampDistance(
                                AmplifiedBlueEntity.spawnPoint(mc.player).distanceTo(mc.player.getEyePosition())
                                        / BlackFlash.multiplier(mc.player));
                        ClientPacketDistributor.sendToServer(new BlueActionPayload((byte) 1));
                    }
                } else if (!holdingAmplified) {
                    holdingNormalBlue = true;
                    // Same derivation for normal Blue, using AbilityManager's spawn point and
                    // clamp, so scrolling continues from where the Blue actually appears.
                    normalFollowDistance = AbilityManager.clampNormalBlueDistance(
                            AbilityManager.normalBlueSpawn(mc.player).distanceTo(mc.player.getEyePosition())
                                    / BlackFlash.multiplier(mc.player));
                    ClientPacketDistributor.sendToServer(new BlueActionPayload((byte) 0));
                }
            }
            if (holdingNormalBlue && (!BLUE_KEY.isDown() || mc.gui.screen() != null)) {
                releaseNormalBlue();
            }
            // Amplified Blue ends on key-up or when a screen opens, sending code 2.
            if (holdingAmplified && (!BLUE_KEY.isDown() || mc.gui.screen() != null)) {
                holdingAmplified = false;
                ClientPacketDistributor.sendToServer(new BlueActionPayload((byte) 2));
            }
            while (PURPLE_KEY.consumeClick()) {
                // Use the sneak state captured at press time; fall back to the current one.
                Boolean sneak = PURPLE_PRESSES.pollFirst();
                // One queued entry per click. A click recorded without an entry, such as one
                // arriving through the click counter alone, uses the current Shift state.
                ClientPacketDistributor.sendToServer(new PurpleActionPayload(sneak != null
                        ? sneak : mc.options.keyShift.isDown()));
            }
            // Drops queue entries that had no matching click, such as those recorded from key
            // repeats.
            PURPLE_PRESSES.clear();
            while (COMBAT_KEY.consumeClick()) ClientCombat.toggle();
            // Each Infinity click sends a toggle with the current Shift state, with no screen
            // check.
            while (INFINITY_KEY.consumeClick())
                ClientPacketDistributor.sendToServer(new ToggleInfinityPayload(mc.options.keyShift.isDown()));
            return;
        }

        // The domain key still works while domain-stunned.
        if (ClientDomain.stunned() && !ClientKnockout.localActive() && !ClientBisect.localActive()) {
            while (DOMAIN_KEY.consumeClick()) {
                if (mc.gui.screen() == null && !ClientProgression.yuji() && !ClientProgression.choso()) {
                    ClientPacketDistributor.sendToServer(new DomainActionPayload(mc.options.keyShift.isDown()));
                }
            }
        }
        // Stunned, knocked out or bisected: release every hold and discard pending presses.
        releaseNormalBlue();
        // Presses recorded while input was blocked are discarded rather than kept until input
        // returns.
        PURPLE_PRESSES.clear();
        SLASH_PRESSES.clear();
        GRID_PRESSES.clear();
        SIX_EYES_PRESSES.clear();
        releaseSlash();
        releaseStorm();
        releaseBlood();
        // Every technique binding loses its pending clicks, so nothing fires when the stun,
        // knockout or bisect ends.
        for (KeyMapping binding : new KeyMapping[] {
                MAHORAGA_KEY, BLUE_KEY, RED_KEY, SLASH_KEY, GRID_KEY, INFINITY_KEY,
                DOMAIN_KEY, RCT_KEY, PURPLE_KEY, COMBAT_KEY, SIX_EYES_KEY, SIMPLE_DOMAIN_KEY,
                WORLD_SLASH_KEY, SLASH_STORM_KEY }) {
            while (binding.consumeClick()) { }
        }
        // Cleared locally. Once input returns, a key that is still held is treated as a fresh
        // press, and RCT is sent again if held.
        usingRct = false;
        holdingRed = false;
        holdingAmplified = false;
    }

    /**
     * Every slash code (0 to 12) is sent through this single payload type.
     */
    private static void sendSlash(byte action) {
        ClientPacketDistributor.sendToServer(new SlashActionPayload(action));
    }

    /**
     * Ends a held slash once, sending code 1 only when a connection exists. The flag is cleared
     * either way.
     */
    private static void releaseSlash() {
        if (!holdingSlash) return;
        holdingSlash = false;
        if (Minecraft.getInstance().getConnection() != null) sendSlash((byte) 1);
    }

    /**
     * Non-barrage light actions always send false for the barrage flag.
     */
    private static void sendLight(int action) {
        sendLight(action, false);
    }

    /**
     * Unit direction built from the player's pitch and yaw, or Vec3.ZERO when no player exists.
     */
    private static Vec3 daburaCameraAim() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? Vec3.ZERO : Vec3.directionFromRotation(player.getXRot(), player.getYRot());
    }

    /**
     * Each light payload carries the current aim, and lastDaburaAim is updated alongside it, so
     * the next aim update is only sent after the camera actually moves.
     */
    private static void sendLight(int action, boolean barrageHold) {
        // Casts keep the aim updates going for a while afterwards.
        if (action >= 0 || action == -1) daburaAimTicks = 30;
        // Non-negative actions and -1 restart the 30-tick aim window. Other negative codes, such
        // as the hold-control constants, leave the countdown unchanged.
        Vec3 aim = daburaCameraAim();
        lastDaburaAim = aim;
        ClientPacketDistributor.sendToServer(new LightActionPayload(action, barrageHold, aim));
    }

    /**
     * Ends the blood hold once with code 11. The flag is cleared first, so repeated calls send
     * nothing more.
     */
    private static void releaseBlood() {
        if (!holdingBlood) return;
        holdingBlood = false;
        sendSlash((byte) 11);
    }

    /**
     * Ends the storm once with code 9, skipping the send when there is no connection.
     */
    private static void releaseStorm() {
        if (!holdingStorm) return;
        holdingStorm = false;
        if (Minecraft.getInstance().getConnection() != null) sendSlash((byte) 9);
    }

    /** Scrolling moves a held Blue closer or further in half steps; with Shift it drives soul shaping. */
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        // Ignored with no player or with a screen open, which leaves vanilla scrolling untouched
        // there.
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.gui.screen() != null) return;
        double delta = event.getScrollDeltaY();
        // Ignores zero deltas, which would otherwise step by signum(0) and send an unchanged
        // distance.
        if (delta == 0.0) return;
        // Shift+scroll with Soul Shaping sends -3 when scrolling up and -4 when scrolling down.
        // Cancelling the event keeps the wheel from also changing the hotbar slot.
        if (client.options.keyShift.isDown() && ClientProgression.has(Technique.SOUL_SHAPING)) {
            ClientTransfiguredHumans.send(delta > 0
                    ? -3 : -4);
            event.setCanceled(true);
            return;
        }
        if (isHoldingNormalBlue()) {
            BlueEntity blue = BlueEntity.CLIENT_NORMAL_BY_OWNER.get(client.player.getId());
            // Leaves scrolling to vanilla unless the client-side normal Blue for this player
            // exists, is not removed or collapsing, and is under control.
            if (blue == null || blue.isRemoved() || blue.isCollapsing() || !blue.isControlled()) return;
            // Each scroll event moves the distance by exactly 0.5, whatever its magnitude, and
            // then clamps it. For example, 6.4 scrolled up becomes 6.9, if that value is within
            // the clamp.
            normalFollowDistance = AbilityManager.clampNormalBlueDistance(
                    normalFollowDistance + Math.signum(delta) * 0.5);
            ClientPacketDistributor.sendToServer(
                    new AmplifiedDistancePayload((float) normalFollowDistance));
        } else if (isHoldingAmplified()) {
            // Amplified Blue uses the same 0.5 step, with AmplifiedBlueEntity's clamp. Both Blue
            // kinds report their distance through AmplifiedDistancePayload.
            followDistance = AmplifiedBlueEntity.clampDistance(
                    followDistance + Math.signum(delta) * 0.5);
            ClientPacketDistributor.sendToServer(
                    new AmplifiedDistancePayload((float) followDistance));
        } else {
            return;
        }
        // Cancelled only after a distance was sent, so the same scroll does not also change the
        // hotbar slot.
        event.setCanceled(true);
    }

    /**
     * Only static members and event handlers, so no instance is ever created.
     */
    private ModKeyBindings() {
    }
}
