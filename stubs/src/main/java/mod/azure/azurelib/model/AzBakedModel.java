// Stand-in for AzureLib's AzBakedModel: the bones of a loaded model, looked up by name.
package mod.azure.azurelib.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class AzBakedModel {
    private final List<AzBone> topLevelBones;
    private final Map<String, AzBone> byName = new LinkedHashMap<>();

    public AzBakedModel(List<AzBone> topLevelBones) {
        this.topLevelBones = new ArrayList<>(topLevelBones);
        for (AzBone bone : topLevelBones) index(bone);
    }

    private void index(AzBone bone) {
        byName.put(bone.getName(), bone);
        for (AzBone child : bone.getChildBones()) index(child);
    }

    public List<AzBone> getTopLevelBones() {
        return topLevelBones;
    }

    public Optional<AzBone> getBone(String name) {
        return Optional.ofNullable(byName.get(name));
    }
}
