// Stand-in for Minecraft's BlockBehaviour: plain, not the game.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.SoundType;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public static class Properties {
        float destroyTime = 0f, explosionResistance = 0f;
        boolean collision = true, air = false, liquid = false;
        int light = 0;
        SoundType sound = SoundType.STONE;
        String id = "";
        public static Properties of() { return new Properties(); }
        public Properties setId(String id) { this.id = id; return this; }
        public Properties strength(float destroy, float resistance) { destroyTime = destroy; explosionResistance = resistance; return this; }
        public Properties strength(float both) { return strength(both, both); }
        public Properties noCollision() { collision = false; return this; }
        /**
         * Also turns collision off, as liquid() below does; the game's air() and liquid() only set
         * their flag, and its blocks turn collision off with a separate call.
         */
        public Properties air() { air = true; collision = false; return this; }
        public Properties liquid() { liquid = true; collision = false; return this; }
        public Properties lightLevel(int level) { light = level; return this; }
        public Properties sound(SoundType s) { sound = s; return this; }
        public float destroyTime() { return destroyTime; }
        public float explosionResistance() { return explosionResistance; }
        public boolean hasCollision() { return collision; }
        public boolean isAir() { return air; }
        public boolean isLiquid() { return liquid; }
        public int light() { return light; }
        public SoundType soundType() { return sound; }
        public String id() { return id; }
    }
}
