// Stand-in for Minecraft's EntityType: plain, not the game.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean canSerialize;
    private final boolean canSummon;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final ResourceKey<EntityType<?>> key;
    private final String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
                      boolean canSerialize, boolean canSummon, int clientTrackingRange, int updateInterval, ResourceKey<EntityType<?>> key) {
        this.factory = factory; this.category = category; this.dimensions = dimensions; this.fireImmune = fireImmune;
        this.canSerialize = canSerialize; this.canSummon = canSummon; this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval; this.key = key;
        this.descriptionId = key == null ? "entity.unknown" : "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath().replace('/', '.');
    }

    /**
     * A null factory gives null here, and the stub never checks the level's enabled feature flags,
     * which Minecraft's type does before it creates anything.
     */
    public T create(Level level, EntitySpawnReason reason) { return factory == null ? null : factory.create(this, level); }
    public Component getDescription() { return Component.translatable(descriptionId); }
    public String getDescriptionId() { return descriptionId; }
    public ResourceKey<EntityType<?>> key() { return key; }
    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean fireImmune() { return fireImmune; }
    public boolean canSerialize() { return canSerialize; }
    public boolean canSummon() { return canSummon; }
    public int clientTrackingRange() { return clientTrackingRange; }
    public int updateInterval() { return updateInterval; }
    /**
     * A new direct holder wraps the type on each call here, whereas Minecraft's type keeps the
     * registry's reference holder for itself.
     */
    public Holder<EntityType<?>> builtInRegistryHolder() { return Holder.direct(this); }
    public boolean is(TagKey<EntityType<?>> tag) { return builtInRegistryHolder().is(tag); }
    @Override public String toString() { return key == null ? "EntityType[?]" : "EntityType[" + key.identifier() + "]"; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        /**
         * Eye height waits until build here, so calling sized after eyeHeight keeps it; in
         * Minecraft eyeHeight changes the dimensions at once and a later sized drops it.
         */
        private Float eyeHeight;
        private boolean fireImmune;
        private boolean serialize = true;
        private boolean summon = true;
        private int trackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        public Builder<T> eyeHeight(float h) { eyeHeight = h; return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        public Builder<T> noSave() { serialize = false; return this; }
        public Builder<T> noSummon() { summon = false; return this; }
        public Builder<T> clientTrackingRange(int range) { trackingRange = range; return this; }
        public Builder<T> updateInterval(int interval) { updateInterval = interval; return this; }
        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            EntityDimensions d = eyeHeight == null ? dimensions : dimensions.withEyeHeight(eyeHeight);
            return new EntityType<>(factory, category, d, fireImmune, serialize, summon, trackingRange, updateInterval, key);
        }
    }
}
