// Stand-in for Photon's PhotonBakeTask: bakes draw jobs for a view.
package com.lowdragmc.photon.client.render;

import java.util.List;

@FunctionalInterface
public interface PhotonBakeTask {
    void bake(PhotonViewSettings settings, List<PhotonWorldRenderState.DrawJob> jobs);
}
