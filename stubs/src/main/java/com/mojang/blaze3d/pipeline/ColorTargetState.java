// Stand-in for Blaze3D's ColorTargetState: plain, not the game.
package com.mojang.blaze3d.pipeline;
import java.util.Optional;
public record ColorTargetState(Optional<BlendFunction> blendFunction, int writeMask) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), 15);
    public ColorTargetState(BlendFunction blend) { this(Optional.ofNullable(blend), 15); }
}
