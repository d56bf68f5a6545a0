// Stand-in for AzureLib's AzBone: a named model bone with rotation, scale and visibility, stored only.
package mod.azure.azurelib.model;

import java.util.ArrayList;
import java.util.List;

public class AzBone {
    private final String name;
    private final List<AzBone> children = new ArrayList<>();
    /**
     * No getters exist for rotation or scale in this stub, unlike AzureLib's bone.
     */
    private float rotX, rotY, rotZ;
    private float scaleX = 1f, scaleY = 1f, scaleZ = 1f;
    private boolean hidden;

    public AzBone(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public List<AzBone> getChildBones() { return children; }
    public void setRotX(float rotX) { this.rotX = rotX; }
    public void setRotY(float rotY) { this.rotY = rotY; }
    public void setRotZ(float rotZ) { this.rotZ = rotZ; }
    public void setScaleX(float scaleX) { this.scaleX = scaleX; }
    public void setScaleY(float scaleY) { this.scaleY = scaleY; }
    public void setScaleZ(float scaleZ) { this.scaleZ = scaleZ; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
}
