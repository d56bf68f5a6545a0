// Stand-in for Photon's ParticleConfig: the settings of a particle emitter, stored only.
package com.lowdragmc.photon.client.gameobject.emitter.particle;

import com.lowdragmc.photon.client.gameobject.emitter.data.ColorOverLifetimeSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.LightSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.NoiseSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.PhysicsSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.ShapeSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.SizeOverLifetimeSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.TrailsSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.VelocityOverLifetimeSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;

public class ParticleConfig {
    public enum Space { Local, World }

    public final EmissionSetting emission = new EmissionSetting();
    public final ShapeSetting shape = new ShapeSetting();
    public final PhysicsSetting physics = new PhysicsSetting();
    public final NoiseSetting noise = new NoiseSetting();
    public final LightSetting lights = new LightSetting();
    public final SizeOverLifetimeSetting sizeOverLifetime = new SizeOverLifetimeSetting();
    public final ColorOverLifetimeSetting colorOverLifetime = new ColorOverLifetimeSetting();
    public final VelocityOverLifetimeSetting velocityOverLifetime = new VelocityOverLifetimeSetting();
    public final ParticleRendererSetting renderer = new ParticleRendererSetting();
    public final TrailsSetting trails = new TrailsSetting();

    private int duration = 100;
    private boolean looping = true;
    private int maxParticles = 1000;
    private Space simulationSpace = Space.Local;
    private NumberFunction startColor = NumberFunction.color(0xFFFFFFFF);
    private NumberFunction startLifetime = NumberFunction.constant(5);
    private NumberFunction startSpeed = NumberFunction.constant(1);
    private NumberFunction3 startSize = new NumberFunction3(0.1f, 0.1f, 0.1f);

    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public boolean isLooping() { return looping; }
    public void setLooping(boolean looping) { this.looping = looping; }
    public void setMaxParticles(int maxParticles) { this.maxParticles = maxParticles; }
    public void setSimulationSpace(Space simulationSpace) { this.simulationSpace = simulationSpace; }
    public void setStartColor(NumberFunction startColor) { this.startColor = startColor; }
    public void setStartLifetime(NumberFunction startLifetime) { this.startLifetime = startLifetime; }
    public void setStartSpeed(NumberFunction startSpeed) { this.startSpeed = startSpeed; }
    public void setStartSize(NumberFunction3 startSize) { this.startSize = startSize; }

    /** The longest a particle of this emitter can live, in ticks. */
    public float maxLifetime() {
        return Math.max(startLifetime.get(0f, 0f), startLifetime.get(0f, 1f));
    }
}
