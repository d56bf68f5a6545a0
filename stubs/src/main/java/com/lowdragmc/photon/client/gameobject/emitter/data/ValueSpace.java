// Stand-in for Photon's ValueSpace: the space a value is given in.
package com.lowdragmc.photon.client.gameobject.emitter.data;

public enum ValueSpace { Local, World }
