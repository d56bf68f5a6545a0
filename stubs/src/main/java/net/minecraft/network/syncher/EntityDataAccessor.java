// Stand-in for Minecraft's EntityDataAccessor: plain, not the game.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    @Override public boolean equals(Object o) {
        return this == o || (o instanceof EntityDataAccessor<?> other && other.id == id);
    }

    @Override public int hashCode() { return id; }
}
