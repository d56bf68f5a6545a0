// Stand-in for Photon's TrailsSetting: particle trail settings, stored only.
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleRendererSetting;

public class TrailsSetting {
    public final Config config = new Config();
    private boolean enable;
    private float ratio = 1f;
    private NumberFunction lifetime = NumberFunction.constant(1);
    private boolean dieWithParticles;
    private boolean sizeAffectsWidth = true;
    private boolean sizeAffectsLifetime;
    private boolean inheritParticleColor;

    public void setEnable(boolean enable) { this.enable = enable; }
    public void setRatio(float ratio) { this.ratio = ratio; }
    public NumberFunction getLifetime() { return lifetime; }
    public void setLifetime(NumberFunction lifetime) { this.lifetime = lifetime; }
    public void setDieWithParticles(boolean dieWithParticles) { this.dieWithParticles = dieWithParticles; }
    public void setSizeAffectsWidth(boolean sizeAffectsWidth) { this.sizeAffectsWidth = sizeAffectsWidth; }
    public void setSizeAffectsLifetime(boolean sizeAffectsLifetime) { this.sizeAffectsLifetime = sizeAffectsLifetime; }
    public void setInheritParticleColor(boolean inheritParticleColor) { this.inheritParticleColor = inheritParticleColor; }

    /** The trail's own geometry and look. */
    public static class Config {
        public final ParticleRendererSetting renderer = new ParticleRendererSetting();
        public final LightSetting lights = new LightSetting();
        private float minVertexDistance = 0.1f;
        private NumberFunction widthOverTrail = NumberFunction.constant(1);

        public void setMinVertexDistance(float minVertexDistance) { this.minVertexDistance = minVertexDistance; }
        public void setWidthOverTrail(NumberFunction widthOverTrail) { this.widthOverTrail = widthOverTrail; }
    }
}
