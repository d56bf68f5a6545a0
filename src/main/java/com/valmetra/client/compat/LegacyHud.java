/*
 * Provides HUD drawing support: a custom eye shader with its textured render type, a factory for
 * colour-blending render types, a quad helper that draws the eye texture, and a tinted blit that
 * saves and restores the shader colour. Extending RenderStateShard is what gives these static
 * methods access to the shard's protected constants. The shader has to be registered through
 * register before the eye render type can be drawn with.
 */
package com.valmetra.client.compat;

import com.valmetra.ValmeTra;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;

/** HUD shader, render types and drawing helpers. */
public final class LegacyHud extends RenderStateShard {
    /**
     * The shader uses the core entity vertex program with a custom fragment program and
     * translucent blending, with culling turned off so the quad shows whichever way its corners
     * wind.
     */
    private static final LegacyShader EYE = LegacyShader.builder()
            .name(ValmeTra.id("pipeline/six_eyes_dodge_monochrome")).vertex("core/entity")
            .fragment(ValmeTra.id("core/six_eyes_dodge_monochrome")).format(DefaultVertexFormat.f_85819_)
            .depth(new LegacyShader.Depth(true, false)).cull(false).blend(LegacyShader.Blend.TRANSLUCENT);
    /**
     * The render type binds the dodge-eye texture to Sampler0 on top of the EYE shader.
     */
    private static final RenderType EYE_TYPE = LegacyShader.layer("valmetra_dodge_eye", LegacyShader.material(EYE)
            .texture("Sampler0", ValmeTra.id("textures/gui/six_eyes_dodge.png"), true));

    /**
     * Call this from the shader registration event; eye() depends on the shader being loaded.
     */
    public static void register(RegisterShadersEvent event) { EYE.register(event); }

    /**
     * The colour result is src times dst, for example 0.5 over 0.8 gives 0.4. With oneMinus it is
     * src times (1 minus dst), giving 0.5 times 0.2, which is 0.1. Destination alpha is kept, and
     * the teardown step puts back the default blend function.
     */
    public static RenderType blend(String name, boolean oneMinus) {
        RenderStateShard.TransparencyStateShard blending = new RenderStateShard.TransparencyStateShard(name, () -> {
            RenderSystem.enableBlend(); RenderSystem.blendFuncSeparate(oneMinus
                    ? GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR : GlStateManager.SourceFactor.DST_COLOR,
                    GlStateManager.DestFactor.ZERO, GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        }, () -> { RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend(); });
        RenderType.CompositeState.CompositeStateBuilder states = RenderType.CompositeState.m_110628_()
                .m_173292_(f_173104_).m_110663_(f_110111_).m_110687_(f_110115_).m_110685_(blending);
        // The name is prefixed, so calling this with "dark" gives "valmetra_hud_dark". Each call
        // builds a new shard and RenderType, so callers can hold on to the result rather than
        // rebuilding it.
        return RenderType.m_173215_("valmetra_hud_" + name, DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 256, false, false, states.m_110691_(false));
    }

    /**
     * Draws one quad covering the whole texture, with UV (0,0) at the top-left corner (x, y) and
     * (1,1) at the bottom-right corner (x+width, y+height). The colour is passed to every corner.
     */
    public static void eye(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        VertexConsumer out = graphics.m_280091_().m_6299_(EYE_TYPE);
        out.m_252986_(pose, x, y + height, 0).m_7421_(0, 1).m_193479_(color).m_5752_();
        out.m_252986_(pose, x + width, y + height, 0).m_7421_(1, 1).m_193479_(color).m_5752_();
        out.m_252986_(pose, x + width, y, 0).m_7421_(1, 0).m_193479_(color).m_5752_();
        out.m_252986_(pose, x, y, 0).m_7421_(0, 0).m_193479_(color).m_5752_();
    }

    public static void blit(GuiGraphics g, ResourceLocation texture, int x, int y, float u, float v,
                            int width, int height, int imageW, int imageH, int textureW, int textureH, int color) {
        // The shader colour is cloned before any change, because the returned array may be changed
        // later by the colour call below.
        float[] previous = RenderSystem.getShaderColor().clone(); g.m_280262_();
        try { RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
            // color is read as ARGB, so 0x80FF0000 gives red 1.0, green 0, blue 0 and alpha
            // 128/255, about 0.50. The >>> shift keeps the alpha from going negative when it is
            // 0x80 or more.
            g.m_280246_((color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F,
                    (color & 255) / 255.0F, (color >>> 24) / 255.0F);
            g.m_280411_(texture, x, y, width, height, u, v, imageW, imageH, textureW, textureH);
        } finally { g.m_280246_(previous[0], previous[1], previous[2], previous[3]); }
    }

    /**
     * Private, so no instances exist; the class only extends RenderStateShard for access to its
     * protected members.
     */
    private LegacyHud() { super("valmetra_hud", () -> {}, () -> {}); }
}
