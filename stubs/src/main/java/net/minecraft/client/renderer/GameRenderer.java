// Stand-in for Minecraft's GameRenderer: plain, not the game (a camera, a main target and render state; draws nothing).
// Each frame it sets up the view as the game does, posting NeoForge's viewport events and keeping what they set.
package net.minecraft.client.renderer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Vector3f;
public class GameRenderer {
    /** The options' defaults: field of view, FOV effect scale, render distance in chunks. */
    private static final float CONFIGURED_FOV = 70.0F, FOV_EFFECT_SCALE = 1.0F, RENDER_DISTANCE = 12;
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget = new RenderTarget("main", 854, 480);
    private final GameRenderState state = new GameRenderState();
    private float fovModifier = 1.0F;
    private final Vector3f fogColor = new Vector3f();
    private FogData fog = new FogData();
    public Camera mainCamera() { return mainCamera; }
    public Camera getMainCamera() { return mainCamera; }
    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
    public GameRenderState gameRenderState() { return state; }
    public Vector3f fogColor() { return fogColor; }
    public FogData fog() { return fog; }

    /** The frame's view before the level is drawn: the camera on its entity with the angles, the field of view, then the fog colour and planes. */
    public void setupView(float partialTick) {
        Camera camera = mainCamera;
        if (camera.entity() == null) return;
        camera.alignWithEntity(partialTick);
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, partialTick, camera.yRot(), camera.xRot(), 0.0F));
        if (camera.entity() instanceof AbstractClientPlayer player) {
            float modifier = NeoForge.EVENT_BUS.post(new ComputeFovModifierEvent(player, fieldOfViewModifier(player), FOV_EFFECT_SCALE)).getNewFovModifier();
            fovModifier = Mth.clamp(Mth.lerp(FOV_EFFECT_SCALE, 1.0F, modifier), 0.1F, 1.5F);
        }
        float fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(camera, partialTick, CONFIGURED_FOV * fovModifier, true)).getFOV();
        camera.setViewport(angles.getYaw(), angles.getPitch(), angles.getRoll(), fov);

        // the overworld's default fog colour, then the atmospheric fog out to the render distance
        ViewportEvent.ComputeFogColor color = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, partialTick, 0xC0 / 255.0F, 0xD8 / 255.0F, 1.0F));
        fogColor.set(color.getRed(), color.getGreen(), color.getBlue());
        FogData data = new FogData();
        float far = RENDER_DISTANCE * 16;
        data.renderDistanceStart = data.environmentalStart = far - Mth.clamp(far / 10.0F, 4.0F, 64.0F);
        data.renderDistanceEnd = data.environmentalEnd = data.skyEnd = data.cloudEnd = far;
        ViewportEvent.RenderFog planes = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(camera, partialTick, FogType.NONE, data, data.environmentalStart, data.environmentalEnd));
        data.environmentalStart = planes.getNearPlaneDistance();
        data.environmentalEnd = planes.getFarPlaneDistance();
        fog = data;
    }

    /** The player's FOV modifier from flying and its speed against its walking speed. */
    private static float fieldOfViewModifier(AbstractClientPlayer player) {
        float f = player.getAbilities().flying ? 1.1F : 1.0F;
        float walking = player.getAbilities().getWalkingSpeed();
        if (walking != 0.0F) f *= ((float) player.getAttributeValue(Attributes.MOVEMENT_SPEED) / walking + 1.0F) / 2.0F;
        return f;
    }
}
