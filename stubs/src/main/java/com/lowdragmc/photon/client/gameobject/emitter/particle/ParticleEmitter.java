// Stand-in for Photon's ParticleEmitter: an emitter holding its particle settings; spawns nothing.
package com.lowdragmc.photon.client.gameobject.emitter.particle;

import com.lowdragmc.photon.client.gameobject.emitter.Emitter;

public class ParticleEmitter extends Emitter {
    public final ParticleConfig config = new ParticleConfig();
}
