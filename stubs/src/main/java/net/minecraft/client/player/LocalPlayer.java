// Stand-in for Minecraft's LocalPlayer: plain, not the game (input each tick; swing state; overlay messages go to the HUD).
package net.minecraft.client.player;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
public class LocalPlayer extends AbstractClientPlayer {
    public ClientInput input;
    public LocalPlayer(ClientLevel level, GameProfile profile) { this(level, profile, new KeyboardInput(Minecraft.getInstance().options)); }
    public LocalPlayer(ClientLevel level, GameProfile profile, ClientInput input) { super(level, profile); this.input = input; }
    @Override public void aiStep() {
        if (input != null) {
            input.tick();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.MovementInputUpdateEvent(this, input));
            xxa = input.getMoveVector().x;
            zza = input.getMoveVector().y;
            setShiftKeyDown(input.keyPresses.shift());
            jumping = input.keyPresses.jump();
        }
        super.aiStep();
    }
    @Override public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) Minecraft.getInstance().gui.setOverlayMessage(message); else Minecraft.getInstance().gui.addChat(message);
    }
    @Override public void swing(InteractionHand hand) { super.swing(hand); }
    @Override public boolean isLocalPlayer() { return true; }
    @Override public boolean isControlledByLocalInstance() { return true; }
}
