// Stand-in for NeoForge's LivingShieldBlockEvent: plain, not the game.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public class LivingShieldBlockEvent extends LivingEvent {
    private final DamageContainer container;
    /**
     * Unread here, unlike NeoForge's getOriginalBlock().
     */
    private final boolean originalBlocked;
    private boolean blocked;
    private float blockedDamage;

    public LivingShieldBlockEvent(LivingEntity blocker, DamageContainer container, boolean originalBlockedState) {
        super(blocker);
        this.container = container;
        this.originalBlocked = this.blocked = originalBlockedState;
        this.blockedDamage = container.getNewDamage();
    }

    public DamageSource getDamageSource() { return container.getSource(); }
    public boolean getBlocked() { return blocked; }
    public void setBlocked(boolean blocked) { this.blocked = blocked; }
    public float getBlockedDamage() { return blockedDamage; }
    public void setBlockedDamage(float blocked) { this.blockedDamage = Math.max(0F, Math.min(blocked, container.getNewDamage())); }
}
