/*
 * Renders the tier-one cursed spirit mob. Each frame, extractRenderState copies the entity's
 * variant, attack side, mouth pose and the attack and spit timers into a State, and the model and
 * texture lookup read only that State. The model is drawn at 1.3 scale, with its skin chosen by
 * variant and a fullbright eyes texture drawn on top.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.entity.Tier1CursedSpiritEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

/**
 * Cursed Spirit renderer: variant texture select plus a generic
 * fullbright eyes layer.
 */
public final class Tier1CursedSpiritRenderer extends
        MobRenderer<Tier1CursedSpiritEntity, Tier1CursedSpiritRenderer.State, Tier1CursedSpiritModel> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(ValmeTra.id("cursed_spirit_tier1"),
            "main");

    private static final Identifier[] TEXTURES = new Identifier[] {
            ValmeTra.id("textures/entity/cursed_spirit_bone.png"),
            ValmeTra.id("textures/entity/cursed_spirit_ash.png"),
            ValmeTra.id("textures/entity/cursed_spirit_bruised.png")
    };

    public static final class State extends LivingEntityRenderState {
        public MouthMotion.Pose mouth = MouthMotion.CLOSED;
        public int variant;
        public float attackProgress;
        public float spitProgress;
        public float phase;
        public boolean leftAttack;
        public boolean attacking;
        public boolean spitting;
    }

    public Tier1CursedSpiritRenderer(EntityRendererProvider.Context context) {
        // The final argument is the shadow radius.
        super(context, new Tier1CursedSpiritModel(context.bakeLayer(LAYER)), 0.7f);
        addLayer(new EyesLayer<>(this) {
            @Override
            public RenderType renderType() {
                // The eyes render type draws this texture at full brightness, so the eyes stay
                // visible in darkness.
                return RenderTypes.eyes(ValmeTra.id("textures/entity/cursed_spirit_eyes.png"));
            }
        });
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public Identifier getTextureLocation(State state) {
        // Variants outside 0..2 fall back to the nearest texture, so -1 gives bone and 5 gives
        // bruised.
        return TEXTURES[Math.clamp(state.variant, 0, 2)];
    }

    @Override
    protected void scale(State state, PoseStack matrices) {
        matrices.scale(1.3f, 1.3f, 1.3f);
    }

    @Override
    protected AABB getBoundingBoxForCulling(Tier1CursedSpiritEntity entity) {
        // The culling box is widened 0.8 sideways and 0.2 vertically so that the 1.3-scaled model
        // is not culled while its edges are still on screen.
        return entity.getBoundingBox().inflate(0.8, 0.2, 0.8);
    }

    @Override
    public void extractRenderState(Tier1CursedSpiritEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.mouth = MouthMotion.pose(entity, partialTick);
        state.variant = entity.variant();
        state.leftAttack = entity.leftAttack();
        state.attacking = entity.attackTicks() > 0;
        state.spitting = entity.spitTicks() > 0;
        // Progress rises as attackTicks falls. With attackAnimation 10, attackTicks 7 and
        // partialTick 0.5, it is (10 - 7 + 0.5) / 10 = 0.35.
        state.attackProgress = state.attacking
                ? Math.clamp((entity.attackAnimation() - entity.attackTicks() + partialTick)
                        / entity.attackAnimation(), 0f, 1f)
                : 0f;
        // Spit animation spans 20 ticks
        state.spitProgress = state.spitting
                ? Math.clamp((20 - entity.spitTicks() + partialTick) / 20f, 0f, 1f)
                : 0f;
        // The phase is a fixed per-entity offset taken from the id, so id 10 gives 17.31 and id 12
        // gives 0.772.
        state.phase = (entity.getId() * 1.731f) % 20f;
    }
}
