// Stand-in for Mojang's math Transformation: plain, not the game.
package com.mojang.math;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
public final class Transformation {
    private final Matrix4f matrix;
    public Transformation(Matrix4fc matrix) { this.matrix = matrix == null ? new Matrix4f() : new Matrix4f(matrix); }
    public static Transformation identity() { return new Transformation(new Matrix4f()); }
    public Matrix4f getMatrixCopy() { return new Matrix4f(matrix); }
    public Matrix4fc getMatrix() { return matrix; }
}
