// Stand-in for AzureLib's AzEntityAnimator: an animator for entities.
package mod.azure.azurelib.animation.impl;

import mod.azure.azurelib.animation.AzAnimator;
import mod.azure.azurelib.animation.AzAnimatorConfig;

import net.minecraft.world.entity.Entity;

public abstract class AzEntityAnimator<T extends Entity> extends AzAnimator<T> {
    protected AzEntityAnimator() {
        this(AzAnimatorConfig.defaultConfig());
    }

    protected AzEntityAnimator(AzAnimatorConfig config) {
        super(config);
    }
}
