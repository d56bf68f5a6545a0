// Stand-in for Minecraft's EntityDataSerializers: plain, not the game.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class EntityDataSerializers {
    /** Item and count on the wire (components are not carried); values are copied with ItemStack.copy. */
    private static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, net.minecraft.world.item.ItemStack> ITEM_STACK_CODEC =
            net.minecraft.network.codec.StreamCodec.of((b, stack) -> {
                ByteBufCodecs.VAR_INT.encode(b, stack.isEmpty() ? 0 : stack.getCount());
                if (!stack.isEmpty()) net.minecraft.resources.Identifier.STREAM_CODEC.encode(b, net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()));
            }, b -> {
                int count = ByteBufCodecs.VAR_INT.decode(b);
                if (count <= 0) return net.minecraft.world.item.ItemStack.EMPTY;
                return new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.STREAM_CODEC.decode(b)), count);
            });

    private EntityDataSerializers() {}

    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.forValueType(ByteBufCodecs.BYTE);
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT);
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_LONG);
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT);
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8);
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType(ByteBufCodecs.BOOL);
    public static final EntityDataSerializer<Vector3fc> VECTOR3 = EntityDataSerializer.of(ByteBufCodecs.VECTOR3F, v -> new Vector3f(v));
    public static final EntityDataSerializer<net.minecraft.world.item.ItemStack> ITEM_STACK = EntityDataSerializer.of(ITEM_STACK_CODEC, net.minecraft.world.item.ItemStack::copy);
}
