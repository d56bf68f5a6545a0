// Stand-in for AzureLib's AzItemAnimator: an animator for item stacks.
package mod.azure.azurelib.animation.impl;

import mod.azure.azurelib.animation.AzAnimator;
import mod.azure.azurelib.animation.AzAnimatorConfig;

import net.minecraft.world.item.ItemStack;

public abstract class AzItemAnimator extends AzAnimator<ItemStack> {
    protected AzItemAnimator() {
        this(AzAnimatorConfig.defaultConfig());
    }

    protected AzItemAnimator(AzAnimatorConfig config) {
        super(config);
    }
}
