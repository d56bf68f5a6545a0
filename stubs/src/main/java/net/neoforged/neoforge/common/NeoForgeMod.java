// Stand-in for NeoForge's NeoForgeMod attribute holders: plain, not the game.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class NeoForgeMod {
    private NeoForgeMod() {}

    public static final Holder<Attribute> CREATIVE_FLIGHT =
            Holder.direct(new RangedAttribute("neoforge.creative_flight", 0.0, 0.0, 1.0).setSyncable(true));
}
