/*
 * Loads a quad mesh with keyframed opening tracks from a JSON resource, caches one copy per
 * front/back variant, and draws it by walking the parent-to-children node tree on a pose stack.
 * Each node's rest position and rotation are offset by values sampled from its tracks at a
 * timeline position between 0 and 10, which timeline derives from the entity phase. The age passed
 * alongside comes from age, which keeps a per-entity clock in CLOCKS so it stays continuous
 * between frames. reload empties both caches, so the next model call reads the JSON again and
 * every clock restarts. Faces go to one of three cutout textures chosen by their material index.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.entity.PrisonRealmEntity;
import com.valmetra.prison.PrisonRules;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import mod.azure.azurelib.render.AzBufferSource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;

/** Blockbench mesh of the Prison Realm with its keyframed opening animation. */
public final class PrisonVisualModel {
    public static final Identifier FLESH = ValmeTra.id("textures/prison/flesh.png");
    public static final Identifier BACK_FLESH = ValmeTra.id("textures/prison/back_flesh.png");
    /**
     * Keyed by the back flag: false reads prison_realm.json and true reads prison_realm_back.json.
     * Each entry is filled lazily by model.
     */
    private static final Map<Boolean, Model> MODELS = new HashMap<>();
    /**
     * Weak keys let an entry disappear once its entity is no longer referenced elsewhere, so the
     * map does not grow with every entity ever rendered.
     */
    private static final Map<PrisonRealmEntity, Clock> CLOCKS = new WeakHashMap<>();

    public static void reload() { MODELS.clear(); CLOCKS.clear(); }

    /**
     * Every face is a quad with one position, uv and normal per vertex. color is opaque ARGB.
     * Material 1 uses FLESH, 2 uses BACK_FLESH, and any other value uses the white texture.
     */
    private record Face(float[][] v, float[][] uv, float[][] normals, int color, int material) {}
    private record Key(float time, float[] value) {}
    /**
     * A parent of "" marks a root. tracks maps a channel name ("scale", "position", "rotation") to
     * its keys, which sample expects in ascending time order as stored in the JSON.
     */
    private record Node(String name, String parent, float[] position, float[] rotation, boolean blink,
                        List<Face> faces, Map<String, List<Key>> tracks) {}
    private record Model(List<Node> nodes, Map<String, List<Node>> children) {}
    /**
     * Reads only the first three elements; a longer array is truncated and a shorter one throws.
     */
    private static float[] vector(JsonArray a) { return new float[] {a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()}; }

    private static Model model(boolean back) {
        // Any parse failure is rethrown as IllegalStateException. Because computeIfAbsent records
        // nothing when the mapping function throws, the next call tries the load again.
        return MODELS.computeIfAbsent(back, key -> {
            try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                    .openAsReader(ValmeTra.id("meshes/prison_realm" + (back ? "_back" : "") + ".json"))) {
                // opening must hold an object for every node name. A missing name yields null, and
                // the entrySet call below then fails the whole load.
                JsonObject data = JsonParser.parseReader(reader).getAsJsonObject(), opening = data.getAsJsonObject("opening");
                ArrayList<Node> nodes = new ArrayList<>();
                for (JsonElement value : data.getAsJsonArray("nodes")) {
                    JsonObject n = value.getAsJsonObject();
                    String name = n.get("name").getAsString();
                    ArrayList<Face> faces = new ArrayList<>();
                    for (JsonElement item : n.getAsJsonArray("faces")) {
                        JsonObject f = item.getAsJsonObject();
                        float[][] v = new float[4][3], uv = new float[4][2];
                        for (int i = 0; i < 4; i++) {
                            v[i] = vector(f.getAsJsonArray("v").get(i).getAsJsonArray());
                            JsonArray a = f.getAsJsonArray("uv").get(i).getAsJsonArray();
                            uv[i] = new float[] {a.get(0).getAsFloat(), a.get(1).getAsFloat()};
                        }
                        // Uses per-vertex normals from "vn" when present; otherwise the single
                        // face normal "n" is repeated for all four vertices.
                        float[][] normals = new float[4][]; for (int i = 0; i < 4; i++) normals[i] = vector(f.has("vn") ? f.getAsJsonArray("vn").get(i).getAsJsonArray() : f.getAsJsonArray("n"));
                        // Forces full alpha over the stored RGB, so c = 0x336699 becomes
                        // 0xff336699.
                        faces.add(new Face(v, uv, normals, 0xff000000 | f.get("c").getAsInt(), f.get("t").getAsInt()));
                    }
                    HashMap<String, List<Key>> tracks = new HashMap<>();
                    for (var entry : opening.getAsJsonObject(name).entrySet()) {
                        ArrayList<Key> keys = new ArrayList<>();
                        for (JsonElement k : entry.getValue().getAsJsonArray()) {
                            JsonArray a = k.getAsJsonArray(); keys.add(new Key(a.get(0).getAsFloat(), vector(a.get(1).getAsJsonArray())));
                        }
                        tracks.put(entry.getKey(), List.copyOf(keys));
                    }
                    nodes.add(new Node(name, n.get("parent").getAsString(), vector(n.getAsJsonArray("position")), vector(n.getAsJsonArray("rotation")),
                        n.get("blink").getAsBoolean(), List.copyOf(faces), Map.copyOf(tracks)));
                }
                // Groups nodes by parent name. Roots land under "", and because children are
                // looked up by name, nodes sharing a name would also share one child list.
                HashMap<String, List<Node>> children = new HashMap<>();
                for (Node n : nodes) children.computeIfAbsent(n.parent, k -> new ArrayList<>()).add(n);
                return new Model(List.copyOf(nodes), children);
            } catch (Exception ex) { throw new IllegalStateException("Cannot load Prison Realm Blockbench mesh", ex); }
        });
    }

    public static int faces(boolean back) { return model(back).nodes.stream().mapToInt(n -> n.faces.size()).sum(); }
    public static int nodes(boolean back) { return model(back).nodes.size(); }

    private record Clock(int phase, double start) {}
    /**
     * On the first call for an entity, or after its phase changes, start is set to now minus the
     * entity's own age. Later frames return game time plus partial tick minus start, so the age
     * advances smoothly instead of in whole ticks. For example, game time 1000, partial .5 and
     * e.age() 12 give start 988.5, and a later frame at 1001.25 returns 12.75.
     */
    public static float age(PrisonRealmEntity e, float partial) {
        double now = e.level().getGameTime() + partial; Clock c = CLOCKS.get(e);
        if (c == null || c.phase != e.phase()) { c = new Clock(e.phase(), now - e.age()); CLOCKS.put(e, c); }
        return (float) Math.max(0.0, now - c.start);
    }
    /** Maps a phase and its age in ticks to a position on the Blockbench opening timeline (0 to 10). */
    public static float timeline(int phase, float age) {
        // Phase 1 opens over 112 ticks (age 56 gives 5). Phase 2 holds fully open. Phase 4 closes
        // from 10 back to 0 over 30 ticks (age 15 gives 5). Phase 5 scales PrisonRules.opening by
        // 10, and every other phase stays closed at 0.
        return switch (phase) {
            case 1 -> 10f * Math.clamp(age / 112f, 0f, 1f);
            case 2 -> 10f; case 5 -> 10f * PrisonRules.opening(5, age);
            case 4 -> 10f * (1f - Math.clamp(age / 30f, 0f, 1f));
            default -> 0f;
        };
    }

    /**
     * A missing or empty channel yields the fallback on all three axes. Times before the first key
     * or after the last return that key's stored array. Otherwise the value is interpolated
     * linearly between the surrounding keys: keys (0, 0) and (10, 90) at time 2.5 give 22.5. The
     * loop only reaches a pair once time is already above a.time, so b.time is above a.time and
     * the division never has a zero width.
     */
    private static float[] sample(Node n, String channel, float time, float fallback) {
        List<Key> keys = n.tracks.get(channel);
        if (keys == null || keys.isEmpty()) return new float[] {fallback, fallback, fallback};
        if (time <= keys.getFirst().time) return keys.getFirst().value;
        for (int i = 1; i < keys.size(); i++) {
            Key a = keys.get(i - 1), b = keys.get(i);
            if (time <= b.time) {
                float t = (time - a.time) / (b.time - a.time);
                return new float[] {a.value[0] + (b.value[0] - a.value[0]) * t, a.value[1] + (b.value[1] - a.value[1]) * t,
                    a.value[2] + (b.value[2] - a.value[2]) * t};
            }
        }
        return keys.getLast().value;
    }

    /** Blink envelope: closes for 9 of every 183 ticks, offset by the seed. */
    public static float blink(float time, int seed) {
        // floorMod keeps the offset in 0 to 146 even when the name hash is negative.
        float phase = (time + Math.floorMod(seed, 147)) % 183f;
        if (phase > 9f) return 1f;
        float t = phase / 9f;
        // Inside the 9-tick window, sin^4 pulls the factor down to .06 at phase 4.5 (t = .5) and
        // back up to 1 at both ends.
        return 1f - .94f * (float) Math.pow(Math.sin(t * Math.PI), 4);
    }

    public static void draw(PoseStack pose, AzBufferSource buffers, int light, int overlay, boolean back, float timeline, float age) {
        // A scale of .0625 (1/16) maps mesh units to blocks.
        Model m = model(back); pose.pushPose(); pose.scale(.0625f, .0625f, .0625f);
        // Only roots are started here; node recurses into their children.
        for (Node n : m.children.getOrDefault("", List.of())) node(m, n, pose, buffers, light, overlay, timeline, age, true);
        pose.popPose();
    }
    /** Draws only the top-level corner nodes, without their children. */
    public static void shutters(PoseStack pose, AzBufferSource buffers, int light, int overlay, float timeline, float age) {
        // Always uses the front mesh, and passes false so each corner node is drawn without its
        // subtree.
        Model m = model(false); pose.pushPose(); pose.scale(.0625f, .0625f, .0625f);
        for (Node n : m.children.getOrDefault("", List.of())) if (n.name.startsWith("corner_")) node(m, n, pose, buffers, light, overlay, timeline, age, false);
        pose.popPose();
    }

    private static void node(Model m, Node n, PoseStack pose, AzBufferSource buffers, int light, int overlay, float time, float age, boolean children) {
        // If any scale axis is below .001, the node and its whole subtree are skipped. This check
        // runs before pushPose, so no push is left unbalanced.
        float[] scale = sample(n, "scale", time, 1f); if (scale[0] < .001f || scale[1] < .001f || scale[2] < .001f) return;
        float[] pos = sample(n, "position", time, 0f), rot = sample(n, "rotation", time, 0f);
        // The transform order is translate, rotate, then scale. Keyframe offsets are added to the
        // node's rest pose rather than replacing it.
        pose.pushPose(); pose.translate(n.position[0] + pos[0], n.position[1] + pos[1], n.position[2] + pos[2]);
        float rad = (float) (Math.PI / 180D);
        // Rest and animated angles are in degrees and converted here before the XYZ rotation.
        pose.mulPose(new Quaternionf().rotationXYZ((n.rotation[0] + rot[0]) * rad, (n.rotation[1] + rot[1]) * rad, (n.rotation[2] + rot[2]) * rad));
        // Blinking applies only while the timeline is still essentially closed (below .01). The
        // node-name hash makes different nodes blink out of step, and the factor squashes only the
        // Y scale.
        float blink = n.blink && time < 0.01f ? blink(age, n.name.hashCode()) : 1f;
        pose.scale(scale[0], scale[1] * blink, scale[2]);
        var p = pose.last();
        VertexConsumer white = buffers.getBuffer(RenderTypes.entityCutout(BlueSphereLayer.WHITE));
        VertexConsumer flesh = buffers.getBuffer(RenderTypes.entityCutout(FLESH));
        VertexConsumer back = buffers.getBuffer(RenderTypes.entityCutout(BACK_FLESH));
        for (Face f : n.faces) {
            VertexConsumer buffer = f.material == 1 ? flesh : f.material == 2 ? back : white;
            for (int i = 0; i < 4; i++) {
                buffer.addVertex(p, f.v[i][0], f.v[i][1], f.v[i][2]).setColor(f.color).setUv(f.uv[i][0], f.uv[i][1])
                    .setOverlay(overlay).setLight(light).setNormal(p, f.normals[i][0], f.normals[i][1], f.normals[i][2]);
            }
        }
        // Children recurse inside this node's pushed pose, so they inherit its transform before
        // the matching popPose.
        if (children) for (Node child : m.children.getOrDefault(n.name, List.of())) node(m, child, pose, buffers, light, overlay, time, age, true);
        pose.popPose();
    }

    private PrisonVisualModel() {}
}
