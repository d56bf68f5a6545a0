// Stand-in for NeoForge's LivingDamageEvent (Pre before health changes, Post after): plain, not the game.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public abstract class LivingDamageEvent extends LivingEvent {
    protected final DamageContainer container;

    protected LivingDamageEvent(LivingEntity entity, DamageContainer container) {
        super(entity);
        this.container = container;
    }

    public DamageSource getSource() { return container.getSource(); }
    public float getOriginalDamage() { return container.getOriginalDamage(); }

    public static class Pre extends LivingDamageEvent {
        public Pre(LivingEntity entity, DamageContainer container) { super(entity, container); }

        public float getNewDamage() { return container.getNewDamage(); }
        public void setNewDamage(float damage) { container.setNewDamage(damage); }
    }

    public static class Post extends LivingDamageEvent {
        private final float inflictedDamage;
        private final float healthDamage;

        /** inflictedDamage: the damage after all reductions; healthDamage: what actually came off health. */
        public Post(LivingEntity entity, DamageContainer container, float inflictedDamage, float healthDamage) {
            super(entity, container);
            this.inflictedDamage = inflictedDamage;
            this.healthDamage = healthDamage;
        }

        public Post(LivingEntity entity, DamageContainer container) {
            this(entity, container, container.getNewDamage(), container.getNewDamage());
        }

        public float getInflictedDamage() { return inflictedDamage; }
        public float getHealthDamage() { return healthDamage; }
        public float getNewDamage() { return container.getNewDamage(); }
        public float getBlockedDamage() { return container.getBlockedDamage(); }
        public float getReduction(DamageContainer.Reduction type) { return container.getReduction(type); }
    }
}
