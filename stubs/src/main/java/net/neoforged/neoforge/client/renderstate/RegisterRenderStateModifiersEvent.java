// Stand-in for NeoForge's RegisterRenderStateModifiersEvent: plain, not the game. Collects the modifiers.
package net.neoforged.neoforge.client.renderstate;

import com.google.common.reflect.TypeToken;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
    /** rendererType is a TypeToken or a Class naming the renderer the modifier applies to. */
    public record EntityModifier(Object rendererType, BiConsumer<?, ?> modifier) {}

    private final List<EntityModifier> entityModifiers = new ArrayList<>();
    private final List<AvatarRenderStateModifier> avatarModifiers = new ArrayList<>();

    public RegisterRenderStateModifiersEvent() {}

    public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(
            TypeToken<? extends EntityRenderer<? extends E, ? extends S>> rendererType, BiConsumer<E, S> modifier) {
        entityModifiers.add(new EntityModifier(rendererType, modifier));
    }

    public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(
            Class<? extends EntityRenderer<? extends E, ? extends S>> rendererClass, BiConsumer<E, S> modifier) {
        entityModifiers.add(new EntityModifier(rendererClass, modifier));
    }

    public void registerAvatarEntityModifier(AvatarRenderStateModifier modifier) { avatarModifiers.add(modifier); }

    List<EntityModifier> entityModifiers() { return entityModifiers; }
    List<AvatarRenderStateModifier> avatarModifiers() { return avatarModifiers; }

}
