// Stand-in for Photon's PhotonStage: the world render stage a frame runs at.
package com.lowdragmc.photon.client.render;

public enum PhotonStage { AFTER_OPAQUE_FEATURES }
