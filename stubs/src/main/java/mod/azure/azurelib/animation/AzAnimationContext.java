// Stand-in for AzureLib's animation context: holds the animator's bone cache.
package mod.azure.azurelib.animation;

public class AzAnimationContext<T> {
    private final AzBoneCache boneCache = new AzBoneCache();

    public AzBoneCache boneCache() {
        return boneCache;
    }
}
