/*
 * Lets layers reach the mesh model; MeshMobRenderer returns its adapter's mesh.
 */
package com.valmetra.client.compat;

public interface MeshParent<S extends LivingEntityRenderState, M extends MeshModel<S>> {
    M meshModel();
}
