/*
 * Renders Mahoraga with a model scaled only in height and no base model pass, leaving all drawing
 * to three layers added in a fixed order. extractRenderState copies the entity's per-frame values,
 * animation ages, flags and wound ages into a State the layers read, and it derives the summon and
 * vanish clocks there. The model tint and the mesh layer's color share the same adaptation mix and
 * vanish fade.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.ability.MahoragaRules;
import com.valmetra.entity.MahoragaEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

/** Renders Mahoraga through its layers, which draw the cubic body and the wheel. */
public final class MahoragaRenderer extends MobRenderer<MahoragaEntity, MahoragaRenderer.State, MahoragaModel> {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ValmeTra.id("mahoraga"), "main");
    public static final Identifier TEXTURE = ValmeTra.id("textures/entity/mahoraga_cubic.png");
    public static final Identifier WHEEL_TEXTURE = ValmeTra.id("textures/entity/mahoraga.png");

    public MahoragaRenderer(EntityRendererProvider.Context context) {
        // Shadow radius 0.7; layers submit in the order added: emergence, mesh, recovery.
        super(context, new MahoragaModel(context.bakeLayer(LAYER)), 0.7f);
        addLayer(new MahoragaEmergenceLayer(this));
        addLayer(new MahoragaMeshLayer(this));
        addLayer(new MahoragaRecoveryLayer(this));
    }

    @Override
    protected AABB getBoundingBoxForCulling(MahoragaEntity entity) {
        // Widened so parts reaching past the hitbox are not culled while still in view.
        return entity.getBoundingBox().inflate(2.55, 1.35, 2.55);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public Identifier getTextureLocation(State state) {
        return TEXTURE;
    }

    @Override
    protected void scale(State state, PoseStack poses) {
        poses.scale(1, MahoragaRules.HEIGHT_SCALE, 1);
    }

    @Override
    public void extractRenderState(MahoragaEntity entity, State state, float tick) {
        super.extractRenderState(entity, state, tick);
        state.airDashAge = entity.airDashAge(tick);
        state.rushAge = entity.rushAge(tick);
        state.kickAge = entity.rushKickAge(tick);
        state.leftKick = entity.leftRushKick();
        state.mouth = MouthMotion.pose(entity, tick);
        state.hasOwner = entity.ownerId() >= 0;
        float age = SummonVisualClock.age(entity, entity.summonAge(), tick);
        // Owned summons run this clock 60/54 as fast, so age 27 reads as 30 and age 54 as 60;
        // unowned ones are fixed at 60.
        state.summonAge = state.hasOwner ? age * 60.0f / 54.0f : 60.0f;
        state.vanishing = entity.vanishing();
        state.seed = entity.getId();
        int hide = 36;
        // Adds 36 ticks per unit of vanish progress to the clock's lead over the entity's summon
        // age, then divides by 34; progress 0.5 with no lead gives 18/34, about 0.53, reaching 1
        // from progress 34/36.
        state.vanish = state.vanishing
                ? OrbMath.clamp01((entity.vanishProgress(0.0f) * hide + age - entity.summonAge()) / (hide - 2.0f))
                : 0.0f;
        state.wheelYaw = ClientAdaptationWheel.angle(entity.getUUID(), entity.wheelTurns(), state.ageInTicks);
        state.attacking = entity.visuallyAttacking();
        state.leftAttack = entity.leftAttack();
        state.isDead = !entity.isAlive();
        state.guard = entity.guardPose(tick);
        state.attackProgress = state.attacking ? entity.visualAttackProgress(tick) : 0;
        state.adaptation = entity.adaptationGlow(tick);
        state.adaptAge = entity.adaptationAge(tick);
        state.damageAge = entity.visualDamageAge(tick);
        // Five slots, matching the wounds array in State.
        for (int i = 0; i < 5; i++) state.wounds[i] = entity.woundAge(i, tick);
    }

    @Override
    protected boolean shouldRenderLayers(State state) {
        // True in every state so the layers always run, including for invisible entities the mesh
        // layer draws as a ghost.
        return true;
    }

    @Override
    protected RenderType getRenderType(State state, boolean visible, boolean tracked, boolean glowing) {
        // Null leaves the base model pass with nothing to submit; the layers do all the drawing.
        return null;
    }

    @Override
    protected int getModelTint(State state) {
        // Same tint as the mesh layer's color, without its ghost factor.
        return OrbMath.argb(OrbMath.mixRgb(0xffffff, 0xc9a6ff, state.adaptation * 0.34f),
                1 - OrbMath.smoothstep(0.35f, 1, state.vanish));
    }

    /**
     * Fields keep these defaults until extractRenderState fills them.
     */
    public static final class State extends LivingEntityRenderState {
        public MouthMotion.Pose mouth = MouthMotion.CLOSED;
        public float airDashAge = 1000.0f;
        public float rushAge = 1000.0f;
        public float kickAge = 1000.0f;
        public float summonAge;
        public float vanish;
        public float wheelYaw;
        public float attackProgress;
        public float guard;
        public float adaptation;
        public float adaptAge = -1000.0f;
        public float damageAge = 1000.0f;
        public final float[] wounds = new float[5];
        public boolean attacking;
        public boolean leftAttack;
        public boolean leftKick;
        public boolean isDead;
        public boolean hasOwner;
        public boolean vanishing;
        public int seed;

        {
            // Wound slots start at -1 instead of Java's 0 default.
            Arrays.fill(wounds, -1.0f);
        }
    }
}
