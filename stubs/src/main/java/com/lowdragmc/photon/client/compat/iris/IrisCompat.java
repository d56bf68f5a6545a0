// Stand-in for Photon's Iris compatibility: no shader pack here, so the action simply runs.
package com.lowdragmc.photon.client.compat.iris;

public final class IrisCompat {
    private IrisCompat() {}

    public static void runWithoutPackPrograms(Runnable action) {
        action.run();
    }
}
