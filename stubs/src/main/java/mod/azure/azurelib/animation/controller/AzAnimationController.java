// Stand-in for AzureLib's AzAnimationController: a named controller with its current animation; no playback.
package mod.azure.azurelib.animation.controller;

import mod.azure.azurelib.animation.AzAnimator;

public class AzAnimationController<T> {
    private final AzAnimator<T> animator;
    private final String name;
    private final int transitionLength;
    private String currentAnimation;

    private AzAnimationController(AzAnimator<T> animator, String name, int transitionLength) {
        this.animator = animator;
        this.name = name;
        this.transitionLength = transitionLength;
    }

    public static <T> Builder<T> builder(AzAnimator<T> animator, String name) {
        return new Builder<>(animator, name);
    }

    public AzAnimator<T> animator() { return animator; }
    public String name() { return name; }
    public int transitionLength() { return transitionLength; }
    public String currentAnimation() { return currentAnimation; }

    /** Switches to the named animation. */
    public void play(String animation) {
        // Only the name is recorded: no keyframes run and transitionLength is never used, unlike
        // AzureLib's controller, which plays and blends animations.
        this.currentAnimation = animation;
    }

    public static final class Builder<T> {
        private final AzAnimator<T> animator;
        private final String name;
        private int transitionLength;

        private Builder(AzAnimator<T> animator, String name) {
            this.animator = animator;
            this.name = name;
        }

        public Builder<T> setTransitionLength(int ticks) {
            this.transitionLength = ticks;
            return this;
        }

        public AzAnimationController<T> build() {
            return new AzAnimationController<>(animator, name, transitionLength);
        }
    }
}
