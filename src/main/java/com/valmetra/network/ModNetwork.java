/*
 * Wires the mod's custom network messages into NeoForge's payload registrar under one shared
 * protocol version string. Each server-bound handler first confirms the sender is a ServerPlayer.
 * Some also check the player's character through AbilityManager, and then pass the payload or some
 * of its fields to a server-side technique class. Client-bound handlers mostly hand the whole
 * payload to a client class that updates HUD state or draws an effect, and they never read the
 * context. All of this runs inside the one static register method, which is fed by the
 * registration event. The class holds no state of its own.
 */
package com.valmetra.network;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.BlueFists;
import com.valmetra.ability.BodyReinforcement;
import com.valmetra.ability.CombatMode;
import com.valmetra.ability.DomainAmplification;
import com.valmetra.ability.SixEyes;
import com.valmetra.ability.SpatialMovement;
import com.valmetra.ability.SukunaAbilities;
import com.valmetra.ability.SukunaTrueForm;
import com.valmetra.client.ClientBlackFlash;
import com.valmetra.client.ClientCombat;
import com.valmetra.client.ClientDomain;
import com.valmetra.client.ClientFists;
import com.valmetra.client.ClientPayloadHandlers;
import com.valmetra.client.ClientQuickDomain;
import com.valmetra.client.ClientRct;
import com.valmetra.client.ClientSimpleDomain;
import com.valmetra.client.ClientSpatialMovement;
import com.valmetra.client.render.TechniqueLaunchRings;
import com.valmetra.domain.DomainManager;
import com.valmetra.domain.SimpleDomain;
import com.valmetra.mahito.IdleTransfiguration;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the mod's custom payloads on a shared, versioned protocol.
 */
public final class ModNetwork {
    /**
     * Passed to the registrar as the version for every payload registered below. NeoForge compares
     * this string between client and server when they connect, so builds with different strings do
     * not share these payloads. Change it whenever a payload is added or removed, or a codec
     * changes its wire layout, because both sides decode with the same STREAM_CODEC.
     */
    public static final String PROTOCOL_VERSION = "132";

    /**
     * The constructor is private and every member is static, so the class is never instantiated.
     */
    private ModNetwork() {}

    /**
     * Takes the registration event, builds one registrar from it, and registers each payload type
     * with its codec and direction. playToServer handlers run when a client sends that payload,
     * and playToClient handlers run on the client that receives one. Dispatch goes by each
     * payload's TYPE, so the order of the calls below only groups related features.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every registration below goes through this registrar, so they all carry
        // PROTOCOL_VERSION.
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);

        // Choso's Blood Manipulation: only a Choso player may cast the blood arts.
        registrar.playToServer(BloodArtActionPayload.TYPE, BloodArtActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    // The pattern match drops a sender that is not a ServerPlayer and binds the
                    // cast player in the same step. Because the && short-circuits, isChoso is only
                    // asked about a real server player. A payload from any other player is
                    // ignored, and nothing is sent back.
                    if (context.player() instanceof ServerPlayer player && AbilityManager.isChoso(player)) {
                        // The numeric action is turned into a Technique by id before casting. What
                        // byId returns for an id it does not know is decided inside Technique, not
                        // in this handler.
                        com.valmetra.choso.BloodManipulation.cast(
                                player, com.valmetra.progression.Technique.byId(payload.action()));
                    }
                });
        // On the client, the effect payload goes whole to the Choso visuals, and the context
        // argument is unused.
        registrar.playToClient(BloodArtEffectPayload.TYPE, BloodArtEffectPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.render.ChosoVisuals.handle(payload));
        // Passes the overload data straight to the HUD class, with no check made in this handler.
        registrar.playToClient(BrainOverloadPayload.TYPE, BrainOverloadPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.BrainOverloadHud.handle(payload));

        // Dabura's Light: only a Dabura player's actions are handled…
        registrar.playToServer(LightActionPayload.TYPE, LightActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    // Uses the same kind of character gate as the blood arts. Here the whole
                    // payload is passed on rather than a mapped id, so DaburaTechniques reads the
                    // fields it needs itself.
                    if (context.player() instanceof ServerPlayer player && AbilityManager.isDabura(player)) {
                        com.valmetra.dabura.DaburaTechniques.action(player, payload);
                    }
                });
        // …and their effects are drawn on the client.
        registrar.playToClient(LightEffectPayload.TYPE, LightEffectPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.render.DaburaVisuals.handle(payload));

        // Uraume's Ice Formation: only an Uraume player may cast.
        registrar.playToServer(IceActionPayload.TYPE, IceActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    // Gated on isUraume, and the action id goes through Technique.byId in the same
                    // way as for Choso.
                    if (context.player() instanceof ServerPlayer player && AbilityManager.isUraume(player)) {
                        com.valmetra.uraume.IceFormation.cast(player,
                                com.valmetra.progression.Technique.byId(payload.action()));
                    }
                });
        // Ice effects reach the client as a whole payload for the ice renderer.
        registrar.playToClient(IceEffectPayload.TYPE, IceEffectPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.render.IceFormationVisuals.handle(payload));

        // Sukuna's True Form actions are handled on the server.
        registrar.playToServer(SukunaFormActionPayload.TYPE, SukunaFormActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    // Unlike the Choso, Dabura and Uraume handlers, this one makes no character
                    // check. The raw action value reaches SukunaTrueForm.action for any server
                    // player.
                    if (context.player() instanceof ServerPlayer player) {
                        SukunaTrueForm.action(player, payload.action());
                    }
                });

        // Jogo's scorch effect, played on the client.
        registrar.playToClient(JogoScorchPayload.TYPE, JogoScorchPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.JogoEffects.scorch(payload));
        // Jogo's actions are handled on the server.
        registrar.playToServer(JogoActionPayload.TYPE, JogoActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    // No character gate here either, so the raw action value goes straight to
                    // JogoAbilities for any server player.
                    if (context.player() instanceof ServerPlayer player) {
                        com.valmetra.jogo.JogoAbilities.action(player, payload.action());
                    }
                });

        // Boogie Woogie: the swap starts on the server, the effect plays on the client.
        registrar.playToServer(BoogieActionPayload.TYPE, BoogieActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // No field of the payload is read. Receiving it is enough to call start
                        // for the sender.
                        com.valmetra.todo.BoogieWoogie.start(player);
                    }
                });
        // The client draws the swap effect from the server's payload, not from local input.
        registrar.playToClient(BoogieEffectPayload.TYPE, BoogieEffectPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientBoogieWoogie.handle(payload));

        // Quick Step uses the common dash start.
        registrar.playToServer(QuickStepActionPayload.TYPE, QuickStepActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // Only the direction field is forwarded. TojiDash has three entry points
                        // in this file: startCommon here, and start and startSpear chosen by the
                        // TojiDash payload further down.
                        com.valmetra.ability.TojiDash.startCommon(player, payload.direction());
                    }
                });

        // Geto players go to Cursed Spirit Manipulation; everyone else to Mahito's handlers.
        registrar.playToServer(TransfiguredActionPayload.TYPE, TransfiguredActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // The Geto check runs first, so a Geto player's action goes to
                        // CursedSpiritManipulation whatever its value, and only other players are
                        // split by range. For example, -4 from a Geto player reaches
                        // CursedSpiritManipulation, -4 from anyone else reaches MahitoBody, and -2
                        // or 0 from a non-Geto player reaches TransfiguredHumans.
                        if (AbilityManager.isGeto(player)) {
                            com.valmetra.geto.CursedSpiritManipulation.action(player, payload.action());
                        } else if (payload.action() >= -5 && payload.action() <= -3) {
                            // Actions -5 to -3 are Mahito's body actions.
                            com.valmetra.mahito.MahitoBody.action(player, payload.action());
                        } else {
                            // Every non-Geto action outside the inclusive range -5 to -3 ends up
                            // here, including other negatives such as -6 or -1.
                            com.valmetra.mahito.TransfiguredHumans.action(player, payload.action());
                        }
                    }
                });
        // Server-sent status for transfigured humans, handed whole to the client class.
        registrar.playToClient(TransfiguredStatusPayload.TYPE, TransfiguredStatusPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientTransfiguredHumans.status(payload));
        // Soul Transfiguration state and impacts, and Pure Love's burst.
        registrar.playToClient(SoulStatePayload.TYPE, SoulStatePayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientSoulTransfiguration.state(payload));
        // State and impact use two separate payload types but the same client class, each through
        // its own method.
        registrar.playToClient(SoulImpactPayload.TYPE, SoulImpactPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientSoulTransfiguration.impact(payload));
        // Unlike most client handlers, this one unpacks the fields itself. The direction is
        // converted with toVector3f, and the boolean block flag becomes an int, 1 when true and 0
        // when false, which is passed as the last argument of the PURE_LOVE_HIT burst.
        registrar.playToClient(PureLoveImpactPayload.TYPE, PureLoveImpactPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.PhotonAnchors.burst(
                        com.valmetra.client.PhotonAnchors.PURE_LOVE_HIT, payload.at(), payload.direction().toVector3f(), payload.block() ? 1 : 0));

        // Ten Shadows: actions go to the server, status comes back.
        registrar.playToServer(TenShadowsActionPayload.TYPE, TenShadowsActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // Only the kind field is forwarded, and no character check is made in this
                        // handler.
                        com.valmetra.megumi.TenShadows.action(player, payload.kind());
                    }
                });
        // Status comes back to ClientTenShadows. The toad bind hold below uses the same class
        // through a separate method.
        registrar.playToClient(TenShadowsStatusPayload.TYPE, TenShadowsStatusPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientTenShadows.status(payload));
        // Toad bind hold, shown on the client.
        registrar.playToClient(ToadBindPayload.TYPE, ToadBindPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientTenShadows.hold(payload));

        // Yuta: Rika actions, copy-library actions, and the library and status syncs.
        registrar.playToServer(YutaActionPayload.TYPE, YutaActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // Only the action number is forwarded to YutaRika.
                        com.valmetra.yuta.YutaRika.action(player, payload.action());
                    }
                });
        registrar.playToServer(YutaLibraryActionPayload.TYPE, YutaLibraryActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // The whole library payload is passed, so YutaCopy decides which of its
                        // fields matter.
                        com.valmetra.yuta.YutaCopy.libraryAction(player, payload);
                    }
                });
        // The library contents and the general status are two payload types, both handled by
        // ClientYuta.
        registrar.playToClient(YutaLibraryPayload.TYPE, YutaLibraryPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientYuta.library(payload));
        registrar.playToClient(YutaStatusPayload.TYPE, YutaStatusPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientYuta.status(payload));
        // Inventory spirit requests are handled on the server.
        registrar.playToServer(InventorySpiritPayload.TYPE, InventorySpiritPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // Only the boolean remove field is forwarded, and InventorySpirit acts on
                        // true or false as sent.
                        com.valmetra.item.InventorySpirit.action(player, payload.remove());
                    }
                });
        // Prison: actions go to the server; menu and status come back.
        registrar.playToServer(PrisonActionPayload.TYPE, PrisonActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // Both action and target are forwarded unchanged, and what target means is
                        // left to PrisonManager.
                        com.valmetra.prison.PrisonManager.action(player, payload.action(), payload.target());
                    }
                });
        // The menu and the status reach ClientPrison through separate methods.
        registrar.playToClient(PrisonMenuPayload.TYPE, PrisonMenuPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientPrison.menu(payload));
        registrar.playToClient(PrisonStatusPayload.TYPE, PrisonStatusPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientPrison.status(payload));
        // Seal timer for the HUD.
        registrar.playToClient(PrisonSealTimerPayload.TYPE, PrisonSealTimerPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.PrisonSealTimerHud.handle(payload));
        registrar.playToServer(TojiDashActionPayload.TYPE, TojiDashActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // The spear flag picks one of two TojiDash entry points with the same
                        // direction argument. true calls startSpear and false calls start.
                        if (payload.spear()) com.valmetra.ability.TojiDash.startSpear(
                                player, payload.direction());
                        else com.valmetra.ability.TojiDash.start(player, payload.direction());
                    }
                });
        // From here to the Mahoraga HUD, each payload is client-only and is handed whole to its
        // own effect or HUD class, with no check on the client.
        registrar.playToClient(CombatImpactPayload.TYPE, CombatImpactPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.CombatImpacts.handle(payload));
        registrar.playToClient(GorePayload.TYPE, GorePayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.TornRemains.handle(payload));
        registrar.playToClient(BlueObjectPullPayload.TYPE, BlueObjectPullPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientBlueObjects.handle(payload));
        registrar.playToClient(TojiLeapPayload.TYPE, TojiLeapPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientTojiLeap.handle(payload));
        registrar.playToClient(TojiDashPayload.TYPE, TojiDashPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientTojiDash.handle(payload));
        registrar.playToClient(SpearImpactPayload.TYPE, SpearImpactPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.SpearImpacts.handle(payload));
        registrar.playToClient(InfinityFlowPayload.TYPE, InfinityFlowPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.render.InfinityFlowVisuals.handle(payload));
        registrar.playToClient(InfinityHoldPayload.TYPE, InfinityHoldPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientInfinity.handle(payload));
        registrar.playToClient(InfinityFracturePayload.TYPE, InfinityFracturePayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.InfinityFractures.handle(payload));
        registrar.playToClient(SixEyesDodgePayload.TYPE, SixEyesDodgePayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.SixEyesDodgeOverlay.handle(payload));
        // Cooldown data goes whole to the cooldown HUD.
        registrar.playToClient(TechniqueCooldownsPayload.TYPE, TechniqueCooldownsPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.TechniqueCooldownHud.handle(payload));
        registrar.playToClient(BloodImpactPayload.TYPE, BloodImpactPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientBloodBeam.hit(payload));
        registrar.playToClient(VoidEyeBleedPayload.TYPE, VoidEyeBleedPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientVoidEyeBleeding.handle(payload));
        registrar.playToClient(BluePullPayload.TYPE, BluePullPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientBluePull.handle(payload));
        registrar.playToClient(SlashStormPayload.TYPE, SlashStormPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientSlashStorm.handle(payload));
        registrar.playToClient(DivergentImpactPayload.TYPE, DivergentImpactPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientDivergentImpact.handle(payload));
        registrar.playToClient(PunchImpactPayload.TYPE, PunchImpactPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientPunchImpact.handle(payload));
        registrar.playToClient(BisectPayload.TYPE, BisectPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientBisect.handle(payload));
        registrar.playToClient(KnockoutPayload.TYPE, KnockoutPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientKnockout.handle(payload));
        registrar.playToClient(PlayerWoundsPayload.TYPE, PlayerWoundsPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientPlayerWounds.handle(payload));
        registrar.playToClient(MahoragaAdaptationPayload.TYPE, MahoragaAdaptationPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.MahoragaAdaptationHud.handle(payload));
        registrar.playToServer(ToggleDomainAmplificationPayload.TYPE, ToggleDomainAmplificationPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // No payload field is read, and each receipt makes one toggle call, so two
                        // identical packets mean two toggle calls.
                        com.valmetra.ability.DomainAmplification.toggle(player);
                    }
                });
        // The resulting amplification state is sent back separately for the client to show.
        registrar.playToClient(DomainAmplificationStatePayload.TYPE, DomainAmplificationStatePayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientDomainAmplification.handle(payload));
        // Mahoraga summoning toggle.
        registrar.playToServer(ToggleMahoragaPayload.TYPE, ToggleMahoragaPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // Works like the amplification toggle: one MahoragaSummoning.toggle call
                        // per packet, with no data read.
                        com.valmetra.ability.MahoragaSummoning.toggle(player);
                    }
                });
        registrar.playToClient(BlueCompressionPayload.TYPE, BlueCompressionPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientBlueCompression.handle(payload));
        // Six Eyes appearance: saved on the server, synced to clients.
        registrar.playToServer(SaveSixEyesAppearancePayload.TYPE, SaveSixEyesAppearancePayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // visible and height are handed to save exactly as sent, with no range
                        // check on height in this handler.
                        com.valmetra.ability.SixEyesAppearance.save(player, payload.visible(), payload.height());
                    }
                });
        // The saved appearance comes back to clients through a separate payload type.
        registrar.playToClient(SixEyesAppearancePayload.TYPE, SixEyesAppearancePayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientSixEyesAppearance.handle(payload));
        registrar.playToClient(ArmInjuryPayload.TYPE, ArmInjuryPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientArmInjury.handle(payload));
        // Auto RCT toggle, optionally accelerated.
        registrar.playToServer(ToggleAutoRctPayload.TYPE, ToggleAutoRctPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // The accelerated flag travels with every toggle, so one packet both
                        // triggers the toggle and passes the mode.
                        com.valmetra.ability.AutoRct.toggle(player, payload.accelerated());
                    }
                });
        registrar.playToClient(AutoRctStatePayload.TYPE, AutoRctStatePayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientAutoRct.handle(payload));
        // Combat Block: the held state goes to the server; the state comes back to clients.
        registrar.playToServer(CombatBlockActionPayload.TYPE, CombatBlockActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // Carries the held state rather than a toggle, so a repeated packet passes
                        // the same value again instead of reversing it.
                        com.valmetra.ability.CombatBlock.set(player, payload.held());
                    }
                });
        registrar.playToClient(CombatBlockStatePayload.TYPE, CombatBlockStatePayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientCombatBlock.handle(payload));
        registrar.playToServer(SlashActionPayload.TYPE, SlashActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // Slash actions go to SukunaAbilities.onAction with no character check in
                        // this handler.
                        SukunaAbilities.onAction(player, payload.action());
                    }
                });
        registrar.playToClient(YujiAwakeningPayload.TYPE, YujiAwakeningPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientYujiAwakening.handle(payload));
        // Shrine slash visuals go whole to ClientShrine.
        registrar.playToClient(ShrineSlashPayload.TYPE, ShrineSlashPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientShrine.handle(payload));
        registrar.playToClient(TechniqueActivityPayload.TYPE, TechniqueActivityPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.TechniqueActivityHud.handle(payload));
        // Guide: the server opens the guide with the character list, the chosen character comes back.
        registrar.playToClient(OpenGuidePayload.TYPE, OpenGuidePayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.guide.GuideScreens.open(payload.characters()));
        registrar.playToServer(ChooseCharacterPayload.TYPE, ChooseCharacterPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // Only the chosen character field is forwarded to CharacterSelection.
                        com.valmetra.guide.CharacterSelection.choose(player, payload.character());
                    }
                });
        // Progression: a technique id of -1 requests a sync, any other id buys that technique.
        registrar.playToServer(ProgressionActionPayload.TYPE, ProgressionActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // -1 is the only sentinel. Any other value, including other negative
                        // numbers, is treated as a technique id to buy. For example, 7 calls
                        // buy(player, 7), while -1 calls sync(player).
                        if (payload.techniqueId() == -1) {
                            com.valmetra.progression.Progression.sync(player);
                        } else {
                            com.valmetra.progression.Progression.buy(player, payload.techniqueId());
                        }
                    }
                });
        // The progression state returned by the server is handed whole to ClientProgression.
        registrar.playToClient(ProgressionPayload.TYPE, ProgressionPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientProgression.handle(payload));
        // The Six Eyes key toggles Body Reinforcement for players with slashes.
        registrar.playToServer(ToggleSixEyesPayload.TYPE, ToggleSixEyesPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // hasSlashes decides which ability this one payload controls. A player
                        // with slashes toggles BodyReinforcement, and anyone else toggles SixEyes.
                        // No payload field is read.
                        if (AbilityManager.hasSlashes(player)) BodyReinforcement.toggle(player);
                        else SixEyes.toggle(player);
                    }
                });
        // Body Reinforcement and Six Eyes state come back as separate payload types, so the client
        // is told about whichever one changed.
        registrar.playToClient(BodyReinforcementStatePayload.TYPE, BodyReinforcementStatePayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientBodyReinforcement.handle(payload));
        registrar.playToClient(SixEyesTargetsPayload.TYPE, SixEyesTargetsPayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.SixEyesIndicators.handle(payload));
        registrar.playToServer(ToggleSimpleDomainPayload.TYPE, ToggleSimpleDomainPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // One SimpleDomain.toggle call per packet, with no data read.
                        SimpleDomain.toggle(player);
                    }
                });
        registrar.playToClient(SimpleDomainStatePayload.TYPE, SimpleDomainStatePayload.STREAM_CODEC,
                (payload, context) -> ClientSimpleDomain.handle(payload));
        registrar.playToClient(SixEyesStatePayload.TYPE, SixEyesStatePayload.STREAM_CODEC,
                (payload, context) -> com.valmetra.client.ClientSixEyes.handle(payload));
        registrar.playToServer(TeleportActionPayload.TYPE, TeleportActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // No field of the payload is read, and only the sender is passed to
                        // SpatialMovement.teleport.
                        SpatialMovement.teleport(player);
                    }
                });
        // Flight state and teleport effects both go to a method named handle on
        // ClientSpatialMovement, so that class accepts each of these two payload types.
        registrar.playToClient(FlightStatePayload.TYPE, FlightStatePayload.STREAM_CODEC,
                (payload, context) -> ClientSpatialMovement.handle(payload));
        registrar.playToClient(TeleportEffectPayload.TYPE, TeleportEffectPayload.STREAM_CODEC,
                (payload, context) -> ClientSpatialMovement.handle(payload));
        // Launch ring visuals go whole to TechniqueLaunchRings.
        registrar.playToClient(TechniqueLaunchPayload.TYPE, TechniqueLaunchPayload.STREAM_CODEC,
                (payload, context) -> TechniqueLaunchRings.handle(payload));
        // Domains: a quick cast or a toggle, decided on the server.
        registrar.playToServer(DomainActionPayload.TYPE, DomainActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // A single payload type covers both domain requests. quick true calls
                        // DomainManager.quick, and false calls toggle.
                        if (payload.quick()) {
                            DomainManager.quick(player);
                        } else {
                            DomainManager.toggle(player);
                        }
                    }
                });
        // The quick-cast effect and the ongoing domain status are two separate client-bound
        // payloads.
        registrar.playToClient(QuickDomainPayload.TYPE, QuickDomainPayload.STREAM_CODEC,
                (payload, context) -> ClientQuickDomain.handle(payload));
        registrar.playToClient(DomainStatusPayload.TYPE, DomainStatusPayload.STREAM_CODEC,
                (payload, context) -> ClientDomain.handle(payload));
        // Technique inputs are handled on the server.
        registrar.playToServer(BlueActionPayload.TYPE, BlueActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // Only the action field is forwarded to AbilityManager.onBlueAction.
                        AbilityManager.onBlueAction(player, payload.action());
                    }
                });
        registrar.playToServer(AmplifiedDistancePayload.TYPE, AmplifiedDistancePayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // The distance is forwarded as sent, with no bounds check in this handler.
                        AbilityManager.setFollowDistance(player, payload.distance());
                    }
                });
        // The Infinity key toggles Idle Transfiguration for Mahito players.
        registrar.playToServer(ToggleInfinityPayload.TYPE, ToggleInfinityPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // Mahito players ignore the amplified flag, which reaches toggleInfinity
                        // only for everyone else.
                        if (AbilityManager.isMahito(player)) IdleTransfiguration.toggle(player);
                        else AbilityManager.toggleInfinity(player, payload.amplified());
                    }
                });
        registrar.playToServer(RedActionPayload.TYPE, RedActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // Red actions go through AbilityManager, like Blue and Purple.
                        AbilityManager.onRedAction(player, payload.action());
                    }
                });
        registrar.playToServer(RctActionPayload.TYPE, RctActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // Only the boolean active flag is forwarded for reverse cursed technique.
                        AbilityManager.onRctAction(player, payload.active());
                    }
                });
        registrar.playToServer(ToggleFistsPayload.TYPE, ToggleFistsPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // One BlueFists.toggle call per packet, with no data read.
                        BlueFists.toggle(player);
                    }
                });
        registrar.playToServer(PurpleActionPayload.TYPE, PurpleActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // Purple passes a variant field, whereas Blue and Red pass an action
                        // field.
                        AbilityManager.onPurpleAction(player, payload.variant());
                    }
                });
        // Combat mode changes only when the domain rules allow it; otherwise the client is resynced.
        registrar.playToServer(CombatModePayload.TYPE, CombatModePayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // The third argument names Domain Amplification only while it is active
                        // and is null otherwise, so allowAction judges the request with or without
                        // that technique in play. For example, with amplification on and
                        // allowAction returning false, CombatMode.sync runs and the client's
                        // requested mode is not applied.
                        if (DomainManager.allowAction(player, false,
                                DomainAmplification.active(player) ? com.valmetra.progression.Technique.DOMAIN_AMPLIFICATION : null)) {
                            // Reached only when allowed, and the requested active value is applied
                            // exactly as sent.
                            CombatMode.set(player, payload.active());
                        } else {
                            CombatMode.sync(player);
                        }
                    }
                });

        // Client-bound state and effects.
        registrar.playToClient(RctStatePayload.TYPE, RctStatePayload.STREAM_CODEC,
                (payload, context) -> ClientRct.handleState(payload));
        // Fist state is handed to ClientFists.handleState, and combat state below to
        // ClientCombat.handleState.
        registrar.playToClient(FistStatePayload.TYPE, FistStatePayload.STREAM_CODEC,
                (payload, context) -> ClientFists.handleState(payload));
        registrar.playToClient(CombatStatePayload.TYPE, CombatStatePayload.STREAM_CODEC,
                (payload, context) -> ClientCombat.handleState(payload));
        // Debris and cursed energy share ClientPayloadHandlers, each through its own method.
        registrar.playToClient(BlueDebrisPayload.TYPE, BlueDebrisPayload.STREAM_CODEC,
                (payload, context) -> ClientPayloadHandlers.handleDebris(payload));
        registrar.playToClient(CursedEnergyPayload.TYPE, CursedEnergyPayload.STREAM_CODEC,
                (payload, context) -> ClientPayloadHandlers.handleEnergy(payload));
        // Black Flash uses two payload types, one passed to handleFlash and one to handleState.
        registrar.playToClient(BlackFlashPayload.TYPE, BlackFlashPayload.STREAM_CODEC,
                (payload, context) -> ClientBlackFlash.handleFlash(payload));
        registrar.playToClient(BlackFlashStatePayload.TYPE, BlackFlashStatePayload.STREAM_CODEC,
                (payload, context) -> ClientBlackFlash.handleState(payload));
    }
}
