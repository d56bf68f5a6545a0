// Stand-in for AzureLib's AzLodConfig: level-of-detail settings; DISABLED turns it off.
package mod.azure.azurelib.render.lod;

public final class AzLodConfig {
    public static final AzLodConfig DISABLED = new AzLodConfig(false);

    private final boolean enabled;

    private AzLodConfig(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean enabled() {
        return enabled;
    }
}
