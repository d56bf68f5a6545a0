/*
 * Loads a hand rig from a JSON resource, keeps it in a static cache and draws it as a tree of
 * bones into a vertex consumer. The first call to rig() parses the bones and their quads. The
 * reload listener clears the cache once the reload barrier passes, so the next draw reads the file
 * again. The public draw methods clamp curl and alpha. drawBone then starts at the first bone
 * listed and recurses into each bone's children, pushing one pose per bone so children inherit
 * their parent's translation and rotations.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

/// The player's spiritual hands, loaded as a bone rig from meshes/soul_hand.json.
/// Every quad carries per-vertex colors; bones spread and curl around their pivots,
/// and the rig is dropped on resource reload so it is read again on next use.
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class SoulHandMesh {
    /**
     * Four corners packed as x,y,z triples (12 floats), one baked RGB per corner; faces flagged
     * detail are skipped when drawing without detail.
     */
    private record Face(float[] xyz, int[] colors, boolean detail) {}
    /**
     * Pivot offset from the parent's frame, spread and bend angles in radians, thumb selecting Z
     * instead of X as the bend axis, and children as indices into the rig array.
     */
    private record Bone(float x, float y, float z, float bend, float spread, boolean thumb,
                        Face[] faces, int[] children) {}

    /**
     * Null until the first successful rig() call, and null again after each resource reload.
     */
    private static Bone[] rig;

    private static Bone[] rig() {
        if (rig != null) return rig;
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .openAsReader(ValmeTra.id("meshes/soul_hand.json"))) {
            var data = JsonParser.parseReader(reader).getAsJsonObject();
            var bones = data.getAsJsonObject("bones");
            var parts = data.getAsJsonObject("parts");
            // Key order of the bones object fixes each bone's array index; drawing starts at index
            // 0, so bones not reachable from it are never drawn.
            var names = new ArrayList<>(bones.keySet());
            var built = new Bone[names.size()];
            for (int i = 0; i < built.length; i++) {
                String name = names.get(i);
                var b = bones.getAsJsonObject(name);
                var pivot = b.getAsJsonArray("pivot");
                var faces = new ArrayList<Face>();
                var children = new ArrayList<Integer>();
                // Children are found by scanning every bone's parent field; JSON null means no
                // parent, while a missing parent key makes get return null and the load fail.
                for (int j = 0; j < names.size(); j++) {
                    var parent = bones.getAsJsonObject(names.get(j)).get("parent");
                    if (!parent.isJsonNull() && parent.getAsString().equals(name)) children.add(j);
                }
                // Every bone name needs an array under parts, otherwise the load fails.
                for (var el : parts.getAsJsonArray(name)) {
                    var p = el.getAsJsonObject();
                    var va = p.getAsJsonArray("v");
                    float[] xyz = new float[12];
                    int[] colors = new int[4];
                    // Packed 0xRRGGBB; the masks below drop any higher bits.
                    int base = p.get("c").getAsInt();
                    for (int k = 0; k < 4; k++) {
                        for (int a = 0; a < 3; a++) xyz[k * 3 + a] = va.get(k).getAsJsonArray().get(a).getAsFloat();
                        // The forearm darkens towards its far end.
                        float shade = name.equals("forearm")
                                ? 0.025f + 0.975f * OrbMath.smoothstep(-19f, -0.43f, xyz[k * 3 + 1]) : 1f;
                        // Each channel is scaled by shade and truncated, e.g. a channel of 200
                        // with shade 0.5 gives 100; shade is 1 for every bone except the forearm.
                        colors[k] = (int) ((base >> 16 & 255) * shade) << 16
                                  | (int) ((base >> 8 & 255) * shade) << 8
                                  | (int) ((base & 255) * shade);
                    }
                    faces.add(new Face(xyz, colors, p.get("detail").getAsBoolean()));
                }
                built[i] = new Bone(pivot.get(0).getAsFloat(), pivot.get(1).getAsFloat(), pivot.get(2).getAsFloat(),
                        b.get("bend").getAsFloat(), b.get("spread").getAsFloat(), b.get("axis").getAsString().equals("z"),
                        faces.toArray(Face[]::new), children.stream().mapToInt(Integer::intValue).toArray());
            }
            // The cache is only set after every bone parsed, so a failed read leaves it null and
            // the next call retries.
            return rig = built;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load Self-Embodiment hand rig", e);
        }
    }

    @SubscribeEvent
    public static void reload(AddClientReloadListenersEvent e) {
        // Does no preparation work; only clears the cache on the apply executor after the barrier,
        // leaving the actual read to the next draw.
        e.addListener(ValmeTra.id("soul_hand_mesh"), (shared, prep, barrier, apply) ->
                barrier.wait((Void) null).thenRunAsync(() -> rig = null, apply));
    }

    public static void draw(VertexConsumer vc, PoseStack poses, float curl, float alpha, int rgb) {
        // Detail faces are included by default.
        draw(vc, poses, curl, alpha, rgb, true);
    }

    public static void draw(VertexConsumer vc, PoseStack poses, float curl, float alpha, int rgb, boolean detail) {
        // Returns before rig(), so an almost invisible hand neither loads the file nor emits
        // vertices.
        if (alpha < 0.01f) return;
        // Curl is clamped to 0..1.4 and multiplies each bone's bend; alpha becomes a byte, e.g.
        // 0.5 rounds 127.5 to 128.
        drawBone(rig(), 0, vc, poses, Math.clamp(curl, 0f, 1.4f),
                Math.round(Math.clamp(alpha, 0f, 1f) * 255f), rgb, detail);
    }

    private static void drawBone(Bone[] bones, int index, VertexConsumer vc, PoseStack poses,
                                 float curl, int alpha, int rgb, boolean detail) {
        var b = bones[index];
        // The push/pop pair keeps this bone's translation and rotations local to it and its
        // subtree.
        poses.pushPose();
        poses.translate(b.x, b.y, b.z);
        // Spread is applied before bend, so the bend turns in the already spread frame.
        if (b.spread != 0f) poses.mulPose(Axis.ZP.rotation(b.spread));
        if (b.bend != 0f) poses.mulPose((b.thumb ? Axis.ZP : Axis.XP).rotation(curl * b.bend));
        var p = poses.last();
        for (var f : b.faces) {
            if (f.detail && !detail) continue;
            for (int k = 0; k < 12; k += 3) {
                int c = f.colors[k / 3];
                // Each baked channel is multiplied by the tint channel over 255, e.g. 200 with 128
                // gives 100; alpha fills the top byte.
                int color = alpha << 24 | ((c >> 16 & 255) * (rgb >> 16 & 255) / 255) << 16
                        | ((c >> 8 & 255) * (rgb >> 8 & 255) / 255) << 8
                        | ((c & 255) * (rgb & 255) / 255);
                OrbGeometry.vertex(vc, p, f.xyz[k], f.xyz[k + 1], f.xyz[k + 2], 0.5f, 0.5f, color);
            }
        }
        // Children are drawn before popPose, so they follow this bone's transforms; recursion
        // depth equals the rig's depth.
        for (int child : b.children) drawBone(bones, child, vc, poses, curl, alpha, rgb, detail);
        poses.popPose();
    }

    private SoulHandMesh() {}
}
