// Stand-in for Minecraft's SyncedDataHolder: plain, not the game.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);

    void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values);
}
