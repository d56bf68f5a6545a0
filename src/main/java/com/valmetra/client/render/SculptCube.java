package com.valmetra.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3f;

/**
 * A {@link ModelPart.Cube} that renders a given list of faces instead of the
 * box faces. Each face carries its own vertices (position in model units plus
 * UV) and a normal.
 */
final class SculptCube extends ModelPart.Cube {

    /**
     * Positions are in model units. u and v go to the vertex unchanged, so they are not scaled by
     * the 256 texture size.
     */
    record Point(float x, float y, float z, float u, float v) {}
    record Face(Point[] vertices, Vector3f normal) {}

    private final List<Face> faces;

    SculptCube(final float x, final float y, final float z, final float sizeX, final float sizeY, final float sizeZ,
            final List<Face> faces) {
        // The box's own polygons are never drawn, because the overridden compile writes only the
        // given faces.
        super(0, 0, x, y, z, sizeX, sizeY, sizeZ, 0.0F, 0.0F, 0.0F, false, 256.0F, 256.0F, Set.of());
        // Copied, so later changes to the caller's list do not reach this cube. A null face throws
        // here.
        this.faces = List.copyOf(faces);
    }

    @Override
    public void m_171332_(final PoseStack.Pose pose, final VertexConsumer out, final int light, final int overlay,
            final float r, final float g, final float b, final float a) {
        // Reused for every face's transformed normal.
        final Vector3f n = new Vector3f();
        for (final var face : this.faces) {
            // The face normal is transformed into the reused vector and left unchanged.
            // Renormalizing keeps it unit length under scaled poses.
            pose.m_252943_().transform(face.normal(), n).normalize();
            for (final var v : face.vertices()) {
                // Model units are sixteenths of a block.
                out.m_252986_(pose.m_252922_(), v.x() / 16.0F, v.y() / 16.0F, v.z() / 16.0F)
                        .m_85950_(r, g, b, a).m_7421_(v.u(), v.v()).m_86008_(overlay)
                        .m_85969_(light).m_5601_(n.x, n.y, n.z).m_5752_();
            }
        }
    }
}
