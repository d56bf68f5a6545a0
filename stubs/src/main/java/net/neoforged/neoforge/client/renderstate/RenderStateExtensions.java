// Stand-in for NeoForge's RenderStateExtensions: plain, not the game. Keeps the registered render-state modifiers
// and runs those that fit a renderer at the end of each entity's extract.
package net.neoforged.neoforge.client.renderstate;

import com.google.common.reflect.TypeToken;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;

public final class RenderStateExtensions {
    private static final List<RegisterRenderStateModifiersEvent.EntityModifier> ENTITY = new ArrayList<>();
    private static final List<AvatarRenderStateModifier> AVATAR = new ArrayList<>();

    private RenderStateExtensions() {}

    /** Keeps what the mods registered during the event. */
    public static void keep(RegisterRenderStateModifiersEvent event) {
        ENTITY.addAll(event.entityModifiers());
        AVATAR.addAll(event.avatarModifiers());
    }

    /** Runs every modifier registered for the renderer's class (or a supertype of it) on the state just extracted. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void onUpdateEntityRenderState(EntityRenderer<?, ?> renderer, Entity entity, EntityRenderState state) {
        for (RegisterRenderStateModifiersEvent.EntityModifier m : ENTITY) {
            Class<?> type = m.rendererType() instanceof TypeToken<?> token ? token.getRawType() : (Class<?>) m.rendererType();
            if (type.isInstance(renderer)) ((BiConsumer) m.modifier()).accept(entity, state);
        }
        if (renderer instanceof AvatarRenderer<?> && entity instanceof Avatar && entity instanceof ClientAvatarEntity
                && state instanceof AvatarRenderState avatarState)
            for (AvatarRenderStateModifier m : AVATAR) accept(m, entity, avatarState);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Avatar & ClientAvatarEntity> void accept(AvatarRenderStateModifier m, Entity entity, AvatarRenderState state) {
        m.accept((T) entity, state);
    }
}
