// Stand-in for Photon's EmissionSetting: emission rates and bursts, stored only.
package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;

import java.util.ArrayList;
import java.util.List;

public class EmissionSetting {
    private NumberFunction emissionRate = NumberFunction.constant(0);
    private NumberFunction distanceRate = NumberFunction.constant(0);
    private List<Burst> bursts = new ArrayList<>();

    public void setEmissionRate(NumberFunction emissionRate) { this.emissionRate = emissionRate; }
    public void setDistanceRate(NumberFunction distanceRate) { this.distanceRate = distanceRate; }
    public void setBursts(List<Burst> bursts) { this.bursts = bursts; }

    /** A burst of particles at a time, repeated cycles times every interval with a probability. */
    public static class Burst {
        public int time;
        public int cycles = 1;
        public int interval = 1;
        public float probability = 1f;
        private NumberFunction count = NumberFunction.constant(0);

        public NumberFunction getCount() { return count; }
        public void setCount(NumberFunction count) { this.count = count; }
    }
}
