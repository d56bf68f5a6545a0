// Stand-in for Minecraft's LocalPlayer: plain, not the game (input each tick; swing state; overlay messages go to the HUD).
package net.minecraft.client.player;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
public class LocalPlayer extends AbstractClientPlayer {
    public ClientInput input;
    /** Ticks left in which a second jump press toggles flying. */
    protected int jumpTriggerTime;
    /** Set when the client changed its abilities (the abilities packet the host carries to the server). */
    private boolean abilitiesChanged;
    public LocalPlayer(ClientLevel level, GameProfile profile) { this(level, profile, new KeyboardInput(Minecraft.getInstance().options)); }
    public LocalPlayer(ClientLevel level, GameProfile profile, ClientInput input) { super(level, profile); this.input = input; }
    @Override public void aiStep() {
        if (jumpTriggerTime > 0) jumpTriggerTime--;
        if (input != null) {
            boolean wasJumping = input.keyPresses.jump();
            input.tick();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.MovementInputUpdateEvent(this, input));
            xxa = input.getMoveVector().x;
            zza = input.getMoveVector().y;
            setShiftKeyDown(input.keyPresses.shift());
            jumping = input.keyPresses.jump();
            // the sprint key with a forward push starts a sprint (not sneaking, using an item, blind or gliding); no forward push, sneaking or a wall ends it
            float forward = input.getMoveVector().y;
            if (!isSprinting() && input.keyPresses.sprint() && forward >= 0.8F && !isShiftKeyDown() && !isUsingItem()
                    && !hasEffect(net.minecraft.world.effect.MobEffects.BLINDNESS) && !isFallFlying()) setSprinting(true);
            if (isSprinting() && (forward <= 1.0E-5F || isShiftKeyDown() || horizontalCollision)) setSprinting(false);
            // a second jump press soon after the first toggles flying
            if (mayFly() && !wasJumping && jumping && !isPassenger()) {
                if (jumpTriggerTime == 0) jumpTriggerTime = 7;
                else { getAbilities().flying = !getAbilities().flying; onUpdateAbilities(); jumpTriggerTime = 0; }
            }
            if (getAbilities().flying) {
                float climb = getAbilities().getFlyingSpeed() * 3.0F;
                int dir = (input.keyPresses.jump() ? 1 : 0) - (input.keyPresses.shift() ? 1 : 0);
                if (dir != 0) setDeltaMovement(getDeltaMovement().add(0.0, dir * climb, 0.0));
            }
        }
        if (onGround() && getAbilities().flying && !isCreative()) { getAbilities().flying = false; onUpdateAbilities(); }
        super.aiStep();
    }
    @Override public void onUpdateAbilities() { abilitiesChanged = true; }
    /** Whether the abilities changed since the host last carried them to the server; clears the mark. */
    public boolean takeAbilitiesChange() { boolean c = abilitiesChanged; abilitiesChanged = false; return c; }
    @Override public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) Minecraft.getInstance().gui.setOverlayMessage(message); else Minecraft.getInstance().gui.addChat(message);
    }
    @Override public void swing(InteractionHand hand) { super.swing(hand); }
    @Override public boolean isLocalPlayer() { return true; }
    @Override public boolean isControlledByLocalInstance() { return true; }
}
