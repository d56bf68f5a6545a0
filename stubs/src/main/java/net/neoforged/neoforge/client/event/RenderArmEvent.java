// Stand-in for NeoForge's RenderArmEvent: plain, not the game.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderArmEvent<T extends Avatar> extends Event implements ICancellableEvent {
    private final PoseStack poseStack;
    private final SubmitNodeCollector submitNodeCollector;
    private final int lightCoords;
    private final T avatar;
    private final HumanoidArm arm;
    private final ModelPart armPart;
    private final Identifier skinTexture;
    private final boolean hasSleeve;

    public RenderArmEvent(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords, T avatar,
            HumanoidArm arm, ModelPart armPart, Identifier skinTexture, boolean hasSleeve) {
        this.poseStack = poseStack;
        this.submitNodeCollector = submitNodeCollector;
        this.lightCoords = lightCoords;
        this.avatar = avatar;
        this.arm = arm;
        this.armPart = armPart;
        this.skinTexture = skinTexture;
        this.hasSleeve = hasSleeve;
    }

    public PoseStack getPoseStack() { return poseStack; }
    public SubmitNodeCollector getSubmitNodeCollector() { return submitNodeCollector; }
    public int getLightCoords() { return lightCoords; }
    public T getAvatar() { return avatar; }
    public HumanoidArm getArm() { return arm; }
    public ModelPart getArmPart() { return armPart; }
    public Identifier getSkinTexture() { return skinTexture; }
    public boolean hasSleeve() { return hasSleeve; }
}
