// Stand-in for Photon's PhotonFXRenderState: collects deferred bake tasks for a frame.
package com.lowdragmc.photon.client.render;

import java.util.ArrayList;
import java.util.List;

public class PhotonFXRenderState {
    private final List<PhotonBakeTask> deferred = new ArrayList<>();

    public void defer(PhotonBakeTask task) {
        deferred.add(task);
    }

    public List<PhotonBakeTask> deferred() {
        return deferred;
    }
}
