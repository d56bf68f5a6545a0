// Stand-in for Minecraft's WalkAnimationState: plain, not the game.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld, speed, position;
    public void setSpeed(float speed) { this.speed = speed; }
    /**
     * Scale is ignored here; the game keeps it and multiplies the position by it.
     */
    public void update(float target, float factor, float scale) {
        speedOld = speed; speed += (target - speed) * factor; position += speed;
    }
    public void stop() { speedOld = 0; speed = 0; position = 0; }
    public float speed() { return speed; }
    public float speed(float partialTick) { return speedOld + (speed - speedOld) * partialTick; }
    public float position() { return position; }
    public float position(float partialTick) { return position - speed * (1.0F - partialTick); }
    public boolean isMoving() { return speed > 1.0E-5F; }
}
