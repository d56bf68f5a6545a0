// Stand-in for Photon's FX: an effect definition holding its objects (emitters), plain.
package com.lowdragmc.photon.client.fx;

import com.lowdragmc.photon.client.gameobject.IFXObject;

import java.util.ArrayList;
import java.util.List;

public class FX {
    private final Data data = new Data();

    public Data getFxData() {
        return data;
    }

    public FXRuntime createRuntime() {
        return new FXRuntime(this);
    }

    /** The objects an effect is made of. */
    public static final class Data {
        private final List<IFXObject> objects = new ArrayList<>();

        public List<IFXObject> objects() {
            return objects;
        }
    }
}
