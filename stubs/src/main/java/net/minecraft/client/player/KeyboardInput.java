// Stand-in for Minecraft's KeyboardInput: plain, not the game (reads the option key mappings each tick).
package net.minecraft.client.player;
import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;
public class KeyboardInput extends ClientInput {
    private final Options options;
    public KeyboardInput(Options options) { this.options = options; }
    @Override public void tick() {
        keyPresses = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(), options.keyRight.isDown(), options.keyJump.isDown(), options.keyShift.isDown(), options.keySprint.isDown());
        float fwd = (keyPresses.forward() ? 1 : 0) - (keyPresses.backward() ? 1 : 0);
        float side = (keyPresses.left() ? 1 : 0) - (keyPresses.right() ? 1 : 0);
        // Not normalised: a diagonal gives (1, 1), where the game scales it to length one.
        moveVector = new Vec2(side, fwd);
    }
}
