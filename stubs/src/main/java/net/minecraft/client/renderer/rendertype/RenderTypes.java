// Stand-in for Minecraft's RenderTypes: plain, not the game (one cached type per texture and kind).
package net.minecraft.client.renderer.rendertype;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
public final class RenderTypes {
    private static final Map<String, RenderType> CACHE = new HashMap<>();
    private static RenderType cached(String kind, Identifier texture, boolean flag, com.mojang.blaze3d.pipeline.RenderPipeline pipeline, boolean sort) {
        return CACHE.computeIfAbsent(kind + "|" + texture + "|" + flag, k -> {
            RenderSetup.Builder b = RenderSetup.builder(pipeline).withTexture("Sampler0", texture).useLightmap().useOverlay();
            if (sort) b.sortOnUpload();
            return RenderType.create(kind, b.createRenderSetup());
        });
    }
    public static RenderType entityCutout(Identifier texture) { return cached("entity_cutout", texture, true, RenderPipelines.ENTITY_CUTOUT, false); }
    public static RenderType entityTranslucent(Identifier texture) { return entityTranslucent(texture, true); }
    public static RenderType entityTranslucent(Identifier texture, boolean outline) { return cached("entity_translucent", texture, outline, RenderPipelines.ENTITY_TRANSLUCENT, true); }
    public static RenderType entityTranslucentEmissive(Identifier texture) { return entityTranslucentEmissive(texture, true); }
    public static RenderType entityTranslucentEmissive(Identifier texture, boolean outline) { return cached("entity_translucent_emissive", texture, outline, RenderPipelines.ENTITY_TRANSLUCENT, true); }
    /**
     * Every type from this cache keeps outline NONE and the outline flag only splits the cache
     * key, whereas the game's entity types made with the outline flag affect the outline.
     */
    public static RenderType eyes(Identifier texture) { return cached("eyes", texture, false, RenderPipelines.EYES, false); }
    public static RenderType outline(Identifier texture) { return cached("outline", texture, false, RenderPipelines.OUTLINE, false); }
    private RenderTypes() {}
}
