// Stand-in for Minecraft's HumanoidArmorLayer: plain, not the game (poses the armour models; draws nothing).
package net.minecraft.client.renderer.entity.layers;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
public class HumanoidArmorLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>, A extends HumanoidModel<S>> extends RenderLayer<S, M> {
    private final ArmorModelSet<A> models;
    private final EquipmentLayerRenderer equipment;
    public HumanoidArmorLayer(RenderLayerParent<S, M> parent, ArmorModelSet<A> models, EquipmentLayerRenderer equipment) { super(parent); this.models = models; this.equipment = equipment; }
    public ArmorModelSet<A> models() { return models; }
    /**
     * Only the chest and legs models are posed and nothing is submitted, unlike the game, which
     * draws each worn piece through the equipment renderer.
     */
    @Override public void submit(PoseStack poses, SubmitNodeCollector nodes, int light, S state, float yRot, float xRot) {
        if (!state.chestEquipment.isEmpty()) models.chest().setupAnim(state);
        if (!state.legsEquipment.isEmpty()) models.legs().setupAnim(state);
    }
}
