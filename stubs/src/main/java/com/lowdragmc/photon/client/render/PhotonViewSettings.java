// Stand-in for Photon's PhotonViewSettings: the view a frame is baked for.
package com.lowdragmc.photon.client.render;

public final class PhotonViewSettings {
    public static final PhotonViewSettings DEFAULT = new PhotonViewSettings();
}
