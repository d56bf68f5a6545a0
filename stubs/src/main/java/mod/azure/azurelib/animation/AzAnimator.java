// Stand-in for AzureLib's AzAnimator: owns the controllers and context for one kind of animatable.
package mod.azure.azurelib.animation;

import mod.azure.azurelib.animation.controller.AzAnimationControllerContainer;

import net.minecraft.resources.Identifier;

public abstract class AzAnimator<T> {
    private final AzAnimatorConfig config;
    private final AzAnimationContext<T> context = new AzAnimationContext<>();
    private final AzAnimationControllerContainer<T> controllers = new AzAnimationControllerContainer<>();
    private boolean registered;

    protected AzAnimator(AzAnimatorConfig config) {
        this.config = config;
    }

    public AzAnimatorConfig config() {
        return config;
    }

    public AzAnimationContext<T> context() {
        return context;
    }

    /** One frame's animation of the animatable on the model: the controllers registered on the first, then the hand-posed bones. */
    public void animate(T animatable, float partialTick) {
        if (!registered) {
            registerControllers(controllers);
            registered = true;
        }
        setCustomAnimations(animatable, partialTick);
    }

    public abstract void registerControllers(AzAnimationControllerContainer<T> controllers);

    public abstract Identifier getAnimationLocation(T animatable);

    /** Hook for hand-posed bones after the keyframed animation; nothing of its own. */
    public void setCustomAnimations(T animatable, float partialTick) {}
}
