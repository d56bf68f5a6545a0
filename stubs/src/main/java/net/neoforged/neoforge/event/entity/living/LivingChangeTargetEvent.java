// Stand-in for NeoForge's LivingChangeTargetEvent: plain, not the game.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {
    /**
     * No getter reads originalTarget here, unlike NeoForge's getOriginalAboutToBeSetTarget().
     */
    private final LivingEntity originalTarget;
    private LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity originalTarget) {
        super(entity);
        this.originalTarget = this.newTarget = originalTarget;
    }

    public LivingEntity getNewAboutToBeSetTarget() { return newTarget; }
    public void setNewAboutToBeSetTarget(LivingEntity target) { this.newTarget = target; }
}
