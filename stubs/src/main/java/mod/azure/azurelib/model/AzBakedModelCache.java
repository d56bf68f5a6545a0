// Stand-in for AzureLib's baked model cache: a model's bones read once from its geo file (assets/<ns>/<path>), by name and parent.
package mod.azure.azurelib.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class AzBakedModelCache {
    private static final Map<Identifier, AzBakedModel> MODELS = new HashMap<>();

    private AzBakedModelCache() {}

    /** The baked model of a geo file, or null when there is none. */
    public static AzBakedModel getNullable(Identifier model) {
        if (model == null) return null;
        return MODELS.computeIfAbsent(model, AzBakedModelCache::bake);
    }

    private static AzBakedModel bake(Identifier id) {
        var resource = Minecraft.getInstance().getResourceManager().getResource(id);
        if (resource.isEmpty()) return null;
        try (Reader in = resource.get().openAsReader()) {
            JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
            Map<String, AzBone> bones = new LinkedHashMap<>();
            Map<String, String> parents = new HashMap<>();
            for (JsonElement geometry : json.getAsJsonArray("minecraft:geometry")) {
                if (!geometry.getAsJsonObject().has("bones")) continue;
                for (JsonElement b : geometry.getAsJsonObject().getAsJsonArray("bones")) {
                    JsonObject bone = b.getAsJsonObject();
                    String name = bone.get("name").getAsString();
                    // Only each bone's name and parent are read; the cubes, pivots and rotations
                    // in the geo file are skipped, where AzureLib bakes the full geometry.
                    bones.put(name, new AzBone(name));
                    if (bone.has("parent")) parents.put(name, bone.get("parent").getAsString());
                }
            }
            List<AzBone> top = new ArrayList<>();
            bones.forEach((name, bone) -> {
                AzBone parent = bones.get(parents.get(name));
                if (parent != null) parent.getChildBones().add(bone); else top.add(bone);
            });
            return new AzBakedModel(top);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("model " + id + ": " + e.getMessage(), e);
        }
    }
}
