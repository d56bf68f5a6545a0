// Stand-in for AzureLib's bone cache: the baked model once one is loaded (null before).
package mod.azure.azurelib.animation;

import mod.azure.azurelib.model.AzBakedModel;

public class AzBoneCache {
    private AzBakedModel bakedModel;

    public AzBakedModel getBakedModel() {
        return bakedModel;
    }

    public void setActiveModel(AzBakedModel bakedModel) {
        this.bakedModel = bakedModel;
    }

}
