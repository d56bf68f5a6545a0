// Stand-in for AzureLib's AzAnimatorConfig: animator settings, plain.
package mod.azure.azurelib.animation;

public record AzAnimatorConfig(boolean crashIfBoneMissing) {
    public static AzAnimatorConfig defaultConfig() {
        return new AzAnimatorConfig(false);
    }
}
