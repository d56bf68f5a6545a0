// Stand-in for NeoForge's RegisterRenderPipelinesEvent: plain, not the game. Collects the pipelines.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderPipelinesEvent extends Event implements IModBusEvent {
    private final List<RenderPipeline> pipelines = new ArrayList<>();

    public RegisterRenderPipelinesEvent() {}

    public void registerPipeline(RenderPipeline pipeline) { pipelines.add(pipeline); }

    public List<RenderPipeline> getPipelines() { return pipelines; }
}
