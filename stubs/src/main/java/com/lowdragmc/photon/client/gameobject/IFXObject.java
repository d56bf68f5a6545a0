// Stand-in for Photon's IFXObject: an effect object with a pose, plain.
package com.lowdragmc.photon.client.gameobject;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public interface IFXObject {
    void updatePos(Vector3f pos);

    void updateRotation(Quaternionf rotation);

    void updateScale(Vector3f scale);
}
