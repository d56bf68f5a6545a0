/*
 * Builds world-space collision boxes for a shrine's temple from a fixed table of local boxes, and
 * answers distance, sweep and block-collision queries against them. boxes() scales each table row
 * by 1.3, rotates its horizontal corners by the temple yaw through worldBox, and offsets them by
 * the temple base x/z and the floor y. The result is cached per shrine and reused while base,
 * floor and yaw stay the same. distanceSquared, withinSweep and shapes all read through boxes(),
 * so a removed or barely shown temple has no collision. shapes picks shrines from the client owner
 * map or the server manager by the level's side, and appends any boxes that touch the search box
 * to the original shapes.
 */
package com.valmetra.domain;

import com.valmetra.entity.ShrineEntity;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Collision volumes for the shrine temple model, scaled by 1.3.
 * Boxes are yaw-rotated in the horizontal plane so collision follows the model.
 */
public final class ShrineCollision {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private ShrineCollision() {}

    /**
     * Each row is minX, minY, minZ, maxX, maxY, maxZ in unscaled local units: x and z are relative
     * to the temple base, and y is relative to the floor level. worldBox reads indexes 0, 2, 3 and
     * 5 for the horizontal corners and 1 and 4 for height. For example, the first row scaled by
     * 1.3 spans x -8.19..8.19, y 0..0.845 and z -6.24..6.76.
     */
    static final float[][] BOXES = {
        { -6.30F,  0.00F,  -4.80F,   6.30F,  0.65F,   5.20F },
        { -5.60F,  0.65F,  -4.10F,   5.60F,  1.25F,   4.60F },
        { -4.30F,  1.25F,  -3.50F,   4.30F,  7.50F,  -2.90F },
        { -4.35F,  1.25F,  -3.40F,  -3.65F,  7.60F,   3.50F },
        { -4.42F,  1.25F,   3.00F,  -3.58F,  7.70F,   3.80F },
        { -4.47F,  1.40F,   2.94F,  -3.53F,  1.63F,   3.87F },
        { -4.47F,  5.70F,   2.94F,  -3.53F,  5.93F,   3.87F },
        { -4.47F,  7.30F,   2.94F,  -3.53F,  7.53F,   3.87F },
        {  3.65F,  1.25F,  -3.40F,   4.35F,  7.60F,   3.50F },
        {  3.58F,  1.25F,   3.00F,   4.42F,  7.70F,   3.80F },
        {  3.53F,  1.40F,   2.94F,   4.47F,  1.63F,   3.87F },
        {  3.53F,  5.70F,   2.94F,   4.47F,  5.93F,   3.87F },
        {  3.53F,  7.30F,   2.94F,   4.47F,  7.53F,   3.87F },
        { -3.65F,  1.25F,  -2.90F,   3.65F,  7.35F,  -2.87F },
        { -4.40F,  6.60F,   2.90F,   4.40F,  7.70F,   3.70F },
        { -2.60F,  0.20F,   4.30F,   2.60F,  0.44F,   6.00F },
        { -2.60F,  0.44F,   4.05F,   2.60F,  0.68F,   5.75F },
        { -2.60F,  0.68F,   3.80F,   2.60F,  0.92F,   5.50F },
        { -2.60F,  0.92F,   3.55F,   2.60F,  1.16F,   5.25F },
        { -6.40F,  7.40F,  -5.00F,   6.40F,  7.63F,   5.00F },
        { -6.48F,  7.28F,  -5.04F,  -6.32F,  7.43F,   5.04F },
        {  6.32F,  7.28F,  -5.04F,   6.48F,  7.43F,   5.04F },
        { -5.98109F, 7.64545F, -4.60909F,  5.98109F, 7.87545F,  4.60909F },
        { -5.56218F, 7.89091F, -4.21818F,  5.56218F, 8.12091F,  4.21818F },
        { -5.64218F, 7.77091F, -4.25818F, -5.48218F, 7.92091F,  4.25818F },
        {  5.48218F, 7.77091F, -4.25818F,  5.64218F, 7.92091F,  4.25818F },
        { -5.14327F, 8.13636F, -3.82727F,  5.14327F, 8.36636F,  3.82727F },
        { -4.72436F, 8.38182F, -3.43636F,  4.72436F, 8.61182F,  3.43636F },
        { -4.80436F, 8.26182F, -3.47636F, -4.64436F, 8.41182F,  3.47636F },
        {  4.64436F, 8.26182F, -3.47636F,  4.80436F, 8.41182F,  3.47636F },
        { -4.30545F, 8.62727F, -3.04545F,  4.30545F, 8.85727F,  3.04545F },
        { -3.88655F, 8.87273F, -2.65455F,  3.88655F, 9.10273F,  2.65455F },
        { -3.96655F, 8.75273F, -2.69455F, -3.80655F, 8.90273F,  2.69455F },
        {  3.80655F, 8.75273F, -2.69455F,  3.96655F, 8.90273F,  2.69455F },
        { -3.46764F, 9.11818F, -2.26364F,  3.46764F, 9.34818F,  2.26364F },
        { -3.04873F, 9.36364F, -1.87273F,  3.04873F, 9.59364F,  1.87273F },
        { -3.12873F, 9.24364F, -1.91273F, -2.96873F, 9.39364F,  1.91273F },
        {  2.96873F, 9.24364F, -1.91273F,  3.12873F, 9.39364F,  1.91273F },
        { -2.62982F, 9.60909F, -1.48182F,  2.62982F, 9.83909F,  1.48182F },
        { -2.21091F, 9.85455F, -1.09091F,  2.21091F,10.08455F,  1.09091F },
        { -2.29091F, 9.73455F, -1.13091F, -2.13091F, 9.88455F,  1.13091F },
        {  2.13091F, 9.73455F, -1.13091F,  2.29091F, 9.88455F,  1.13091F },
        { -1.79200F, 10.1000F, -0.70000F,  1.79200F, 10.3300F,  0.70000F },
        { -6.29F,  7.56F, -4.94F, -5.81F,  7.91F, -4.46F },
        { -6.51F,  7.90F, -5.06F, -6.03F,  8.25F, -4.58F },
        { -6.73F,  8.24F, -5.18F, -6.25F,  8.59F, -4.70F },
        { -6.95F,  8.58F, -5.30F, -6.47F,  8.93F, -4.82F },
        { -6.29F,  7.56F,  4.46F, -5.81F,  7.91F,  4.94F },
        { -6.51F,  7.90F,  4.58F, -6.03F,  8.25F,  5.06F },
        { -6.73F,  8.24F,  4.70F, -6.25F,  8.59F,  5.18F },
        { -6.95F,  8.58F,  4.82F, -6.47F,  8.93F,  5.30F },
        {  5.81F,  7.56F, -4.94F,  6.29F,  7.91F, -4.46F },
        {  6.03F,  7.90F, -5.06F,  6.51F,  8.25F, -4.58F },
        {  6.25F,  8.24F, -5.18F,  6.73F,  8.59F, -4.70F },
        {  6.47F,  8.58F, -5.30F,  6.95F,  8.93F, -4.82F },
        {  5.81F,  7.56F,  4.46F,  6.29F,  7.91F,  4.94F },
        {  6.03F,  7.90F,  4.58F,  6.51F,  8.25F,  5.06F },
        {  6.25F,  8.24F,  4.70F,  6.73F,  8.59F,  5.18F },
        {  6.47F,  8.58F,  4.82F,  6.95F,  8.93F,  5.30F },
        { -2.80F,  9.90F, -1.90F,  2.80F, 11.10F,  1.90F },
        { -4.40F, 10.90F, -3.20F,  4.40F, 11.13F,  3.20F },
        { -4.48F, 10.78F, -3.24F, -4.32F, 10.93F,  3.24F },
        {  4.32F, 10.78F, -3.24F,  4.48F, 10.93F,  3.24F },
        { -4.11200F, 11.10455F, -2.94982F,  4.11200F, 11.33455F,  2.94982F },
        { -3.82400F, 11.30909F, -2.69964F,  3.82400F, 11.53909F,  2.69964F },
        { -3.90400F, 11.18909F, -2.73964F, -3.74400F, 11.33909F,  2.73964F },
        {  3.74400F, 11.18909F, -2.73964F,  3.90400F, 11.33909F,  2.73964F },
        { -3.53600F, 11.51364F, -2.44945F,  3.53600F, 11.74364F,  2.44945F },
        { -3.24800F, 11.71818F, -2.19927F,  3.24800F, 11.94818F,  2.19927F },
        { -3.32800F, 11.59818F, -2.23927F, -3.16800F, 11.74818F,  2.23927F },
        {  3.16800F, 11.59818F, -2.23927F,  3.32800F, 11.74818F,  2.23927F },
        { -2.96000F, 11.92273F, -1.94909F,  2.96000F, 12.15273F,  1.94909F },
        { -2.67200F, 12.12727F, -1.69891F,  2.67200F, 12.35727F,  1.69891F },
        { -2.75200F, 12.00727F, -1.73891F, -2.59200F, 12.15727F,  1.73891F },
        {  2.59200F, 12.00727F, -1.73891F,  2.75200F, 12.15727F,  1.73891F },
        { -2.38400F, 12.33182F, -1.44873F,  2.38400F, 12.56182F,  1.44873F },
        { -2.09600F, 12.53636F, -1.19855F,  2.09600F, 12.76636F,  1.19855F },
        { -2.17600F, 12.41636F, -1.23855F, -2.01600F, 12.56636F,  1.23855F },
        {  2.01600F, 12.41636F, -1.23855F,  2.17600F, 12.56636F,  1.23855F },
        { -1.80800F, 12.74091F, -0.94836F,  1.80800F, 12.97091F,  0.94836F },
        { -1.52000F, 12.94545F, -0.69818F,  1.52000F, 13.17545F,  0.69818F },
        { -1.60000F, 12.82545F, -0.73818F, -1.44000F, 12.97545F,  0.73818F },
        {  1.44000F, 12.82545F, -0.73818F,  1.60000F, 12.97545F,  0.73818F },
        { -1.23200F, 13.15000F, -0.44800F,  1.23200F, 13.38000F,  0.44800F },
        { -4.29F, 11.06F, -3.14F, -3.81F, 11.41F, -2.66F },
        { -4.51F, 11.40F, -3.26F, -4.03F, 11.75F, -2.78F },
        { -4.73F, 11.74F, -3.38F, -4.25F, 12.09F, -2.90F },
        { -4.95F, 12.08F, -3.50F, -4.47F, 12.43F, -3.02F },
        { -4.29F, 11.06F,  2.66F, -3.81F, 11.41F,  3.14F },
        { -4.51F, 11.40F,  2.78F, -4.03F, 11.75F,  3.26F },
        { -4.73F, 11.74F,  2.90F, -4.25F, 12.09F,  3.38F },
        { -4.95F, 12.08F,  3.02F, -4.47F, 12.43F,  3.50F },
        {  3.81F, 11.06F, -3.14F,  4.29F, 11.41F, -2.66F },
        {  4.03F, 11.40F, -3.26F,  4.51F, 11.75F, -2.78F },
        {  4.25F, 11.74F, -3.38F,  4.73F, 12.09F, -2.90F },
        {  4.47F, 12.08F, -3.50F,  4.95F, 12.43F, -3.02F },
        {  3.81F, 11.06F,  2.66F,  4.29F, 11.41F,  3.14F },
        {  4.03F, 11.40F,  2.78F,  4.51F, 11.75F,  3.26F },
        {  4.25F, 11.74F,  2.90F,  4.73F, 12.09F,  3.38F },
        {  4.47F, 12.08F,  3.02F,  4.95F, 12.43F,  3.50F },
        { -1.70F, 13.10F, -0.17F,  1.70F, 13.45F,  0.17F },
        { -1.38F, 13.10F, -0.19F, -1.02F, 13.43F,  0.19F },
        { -1.63F, 13.37F, -0.19F, -1.27F, 13.70F,  0.19F },
        { -1.88F, 13.64F, -0.19F, -1.52F, 13.97F,  0.19F },
        { -2.13F, 13.91F, -0.19F, -1.77F, 14.24F,  0.19F },
        { -3.46F,  4.90F,  3.55F, -2.84F,  5.37F,  4.05F },
        { -3.08F,  5.33F,  3.55F, -2.46F,  5.80F,  4.05F },
        { -2.70F,  5.76F,  3.55F, -2.08F,  6.23F,  4.05F },
        { -2.32F,  6.19F,  3.55F, -1.70F,  6.66F,  4.05F },
        { -2.98F,  0.82F,  3.60F, -2.42F,  2.25F,  4.50F },
        { -2.86F,  2.25F,  3.78F, -2.54F,  2.60F,  4.30F },
        { -3.47F,  0.82F,  3.47F, -2.91F,  2.13F,  4.37F },
        { -3.35F,  2.13F,  3.65F, -3.03F,  2.48F,  4.17F },
        { -3.96F,  0.82F,  3.34F, -3.40F,  2.01F,  4.24F },
        { -3.84F,  2.01F,  3.52F, -3.52F,  2.36F,  4.04F },
        { -4.45F,  0.82F,  3.21F, -3.89F,  1.89F,  4.11F },
        { -4.33F,  1.89F,  3.39F, -4.01F,  2.24F,  3.91F },
        { -4.94F,  0.82F,  3.08F, -4.38F,  1.77F,  3.98F },
        { -4.82F,  1.77F,  3.26F, -4.50F,  2.12F,  3.78F },
        { -5.43F,  0.82F,  2.95F, -4.87F,  1.65F,  3.85F },
        { -5.31F,  1.65F,  3.13F, -4.99F,  2.00F,  3.65F },
        { -5.98F,  0.70F,  2.40F, -5.12F,  1.70F,  3.40F },
        { -5.89F,  1.18F,  3.40F, -5.25F,  1.47F,  3.42F },
        { -5.98F,  0.70F,  1.15F, -5.12F,  1.70F,  2.15F },
        { -5.89F,  1.18F,  2.15F, -5.25F,  1.47F,  2.17F },
        { -5.98F,  0.70F, -0.10F, -5.12F,  1.70F,  0.90F },
        { -5.89F,  1.18F,  0.90F, -5.25F,  1.47F,  0.92F },
        { -5.98F,  0.70F, -1.35F, -5.12F,  1.70F, -0.35F },
        { -5.89F,  1.18F, -0.35F, -5.25F,  1.47F, -0.33F },
        { -5.98F,  0.70F, -2.60F, -5.12F,  1.70F, -1.60F },
        { -5.89F,  1.18F, -1.60F, -5.25F,  1.47F, -1.58F },
        {  1.02F, 13.10F, -0.19F,  1.38F, 13.43F,  0.19F },
        {  1.27F, 13.37F, -0.19F,  1.63F, 13.70F,  0.19F },
        {  1.52F, 13.64F, -0.19F,  1.88F, 13.97F,  0.19F },
        {  1.77F, 13.91F, -0.19F,  2.13F, 14.24F,  0.19F },
        {  2.84F,  4.90F,  3.55F,  3.46F,  5.37F,  4.05F },
        {  2.46F,  5.33F,  3.55F,  3.08F,  5.80F,  4.05F },
        {  2.08F,  5.76F,  3.55F,  2.70F,  6.23F,  4.05F },
        {  1.70F,  6.19F,  3.55F,  2.32F,  6.66F,  4.05F },
        {  2.42F,  0.82F,  3.60F,  2.98F,  2.25F,  4.50F },
        {  2.54F,  2.25F,  3.78F,  2.86F,  2.60F,  4.30F },
        {  2.91F,  0.82F,  3.47F,  3.47F,  2.13F,  4.37F },
        {  3.03F,  2.13F,  3.65F,  3.35F,  2.48F,  4.17F },
        {  3.40F,  0.82F,  3.34F,  3.96F,  2.01F,  4.24F },
        {  3.52F,  2.01F,  3.52F,  3.84F,  2.36F,  4.04F },
        {  3.89F,  0.82F,  3.21F,  4.45F,  1.89F,  4.11F },
        {  4.01F,  1.89F,  3.39F,  4.33F,  2.24F,  3.91F },
        {  4.38F,  0.82F,  3.08F,  4.94F,  1.77F,  3.98F },
        {  4.50F,  1.77F,  3.26F,  4.82F,  2.12F,  3.78F },
        {  4.87F,  0.82F,  2.95F,  5.43F,  1.65F,  3.85F },
        {  4.99F,  1.65F,  3.13F,  5.31F,  2.00F,  3.65F },
        {  5.12F,  0.70F,  2.40F,  5.98F,  1.70F,  3.40F },
        {  5.21F,  1.18F,  3.40F,  5.85F,  1.47F,  3.42F },
        {  5.12F,  0.70F,  1.15F,  5.98F,  1.70F,  2.15F },
        {  5.21F,  1.18F,  2.15F,  5.85F,  1.47F,  2.17F },
        {  5.12F,  0.70F, -0.10F,  5.98F,  1.70F,  0.90F },
        {  5.21F,  1.18F,  0.90F,  5.85F,  1.47F,  0.92F },
        {  5.12F,  0.70F, -1.35F,  5.98F,  1.70F, -0.35F },
        {  5.21F,  1.18F, -0.35F,  5.85F,  1.47F, -0.33F },
        {  5.12F,  0.70F, -2.60F,  5.98F,  1.70F, -1.60F },
        {  5.21F,  1.18F, -1.60F,  5.85F,  1.47F, -1.58F },
        { -1.68F,  6.20F,  3.55F,  1.68F,  6.72F,  4.02F },
        { -1.63F,  5.80F,  3.66F, -1.27F,  6.25F,  3.99F },
        { -0.90F,  5.80F,  3.66F, -0.54F,  6.25F,  3.99F },
        { -0.17F,  5.80F,  3.66F,  0.19F,  6.25F,  3.99F },
        {  0.56F,  5.80F,  3.66F,  0.92F,  6.25F,  3.99F },
        {  1.29F,  5.80F,  3.66F,  1.65F,  6.25F,  3.99F },
        { -3.60F,  1.25F, -2.86F,  3.60F,  7.35F, -2.80F },
        { -3.89F,  3.50F,  3.36F, -3.41F,  3.95F,  3.84F },
        { -4.11F,  3.82F,  3.48F, -3.63F,  4.27F,  3.96F },
        { -4.33F,  4.14F,  3.60F, -3.85F,  4.59F,  4.08F },
        { -4.55F,  4.46F,  3.72F, -4.07F,  4.91F,  4.20F },
        { -4.77F,  4.78F,  3.84F, -4.29F,  5.23F,  4.32F },
        { -4.75F,  1.30F,  4.12F, -4.15F,  1.68F,  4.68F },
        { -4.57F,  1.45F,  4.34F, -3.97F,  1.83F,  4.90F },
        { -4.39F,  1.60F,  4.56F, -3.79F,  1.98F,  5.12F },
        { -4.21F,  1.75F,  4.78F, -3.61F,  2.13F,  5.34F },
        {  3.41F,  3.50F,  3.36F,  3.89F,  3.95F,  3.84F },
        {  3.63F,  3.82F,  3.48F,  4.11F,  4.27F,  3.96F },
        {  3.85F,  4.14F,  3.60F,  4.33F,  4.59F,  4.08F },
        {  4.07F,  4.46F,  3.72F,  4.55F,  4.91F,  4.20F },
        {  4.29F,  4.78F,  3.84F,  4.77F,  5.23F,  4.32F },
        {  4.15F,  1.30F,  4.12F,  4.75F,  1.68F,  4.68F },
        {  3.97F,  1.45F,  4.34F,  4.57F,  1.83F,  4.90F },
        {  3.79F,  1.60F,  4.56F,  4.39F,  1.98F,  5.12F },
        {  3.61F,  1.75F,  4.78F,  4.21F,  2.13F,  5.34F }
    };

    /**
     * Records the inputs a box list was built from, so a lookup can tell whether the list is still
     * current.
     */
    private record Cached(Vec3 base, int floor, float yaw, List<AABB> boxes) {}

    /**
     * Weak keys let an entry go once its shrine is otherwise unreachable, and the synchronized
     * wrapper makes each get, put and remove atomic. The lookup-then-put in boxes() is not atomic
     * as a whole, so two threads may both rebuild, and the later put replaces the earlier one with
     * the same contents.
     */
    private static final java.util.Map<ShrineEntity, Cached> CACHE =
        java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /**
     * Returns the temple's world boxes, or an empty list when it is removed or not at least 0.98
     * shown. The list is rebuilt from BOXES only when base, floor or yaw differ from the cached
     * entry.
     */
    public static List<AABB> boxes(ShrineEntity shrine) {
        // Dropping the cache entry here means a temple that reappears is always rebuilt rather
        // than served from a stale snapshot.
        if (shrine.isRemoved() || shrine.templeShown(0.0F) < 0.98F) { CACHE.remove(shrine); return List.of(); }
        Vec3 base = shrine.templeBase();
        int floor = shrine.floorY();
        float yaw = shrine.templeYaw();
        Cached c = CACHE.get(shrine);
        // The match is exact: Vec3.equals compares the coordinates and the yaw uses float ==. Any
        // yaw change forces a rebuild, even one that snaps to the same quarter turn in worldBox.
        if (c != null && c.base().equals(base) && c.floor() == floor && c.yaw() == yaw) {
            return c.boxes();
        }
        // Horizontal position follows the temple base, height sits on the floor level.
        double x0 = base.x;
        // Height comes from floorY, not from base.y, so the base's own y plays no part in the
        // boxes.
        double y0 = floor;
        double z0 = base.z;

        java.util.ArrayList<AABB> out = new java.util.ArrayList<>();
        for (float[] b : BOXES) {
            // The clone keeps the shared BOXES table untouched. Without it, each rebuild would
            // scale the table in place and compound the factor (1.3, then 1.69, and so on).
            float[] scaled = b.clone();
            for (int i = 0; i < scaled.length; i++) {
                // All six values are scaled, heights included, so a row top of 0.65 becomes 0.845
                // above the floor.
                scaled[i] *= 1.3F;
            }
            out.add(worldBox(scaled, x0, y0, z0, yaw));
        }
        // The list is unmodifiable, so callers cannot alter the list that the cache hands back to
        // every later caller.
        List<AABB> result = List.copyOf(out);
        CACHE.put(shrine, new Cached(base, floor, yaw, result));
        return result;
    }

    /** Squared distance from {@code point} to the nearest collision-box surface. */
    public static double distanceSquared(ShrineEntity shrine, Vec3 point) {
        // With no boxes (removed or hidden temple), the loop does not run and positive infinity
        // comes back, which compares greater than any radius.
        double best = Double.POSITIVE_INFINITY;
        for (AABB box : boxes(shrine)) best = Math.min(best, distanceSquared(box, point));
        return best;
    }

    /**
     * True when a bubble of {@code radius} ever contacts the temple along a movement sweep.
     */
    public static boolean withinSweep(ShrineEntity shrine, Vec3 from, Vec3 to, double radius) {
        // Working in squared distances avoids a square root per test, while comparisons stay
        // equivalent for non-negative values.
        double radiusSq = radius * radius;
        for (AABB box : boxes(shrine)) {
            // The endpoint checks also catch a start or end inside a box, where the distance is
            // zero.
            if (distanceSquared(box, from) <= radiusSq || distanceSquared(box, to) <= radiusSq) return true;
            // An inflated-box ray test rejects segments that cannot come within the radius;
            // the rest get a ternary search for the closest point on the segment.
            if (box.inflate(radius).clip(from, to).isEmpty()) continue;
            // lo and hi bound the lerp parameter of the closest point, from 0 at from to 1 at to.
            double lo = 0.0;
            double hi = 1.0;
            // Distance from a point on a segment to a box is convex along the segment, so ternary
            // search narrows in on the minimum. Each pass keeps two thirds of the interval, so
            // after 12 passes (2/3)^12 ≈ 0.0077 of the segment remains.
            for (int i = 0; i < 12; i++) {
                double one = (2.0 * lo + hi) / 3.0;
                double two = (lo + 2.0 * hi) / 3.0;
                // If the one-third point is strictly closer, the minimum cannot lie past the
                // two-thirds point, so hi drops to it. Otherwise, ties included, lo rises to the
                // one-third point.
                if (distanceSquared(box, from.lerp(to, one)) < distanceSquared(box, from.lerp(to, two))) hi = two;
                else lo = one;
            }
            // The midpoint of the final narrow interval stands in for the segment's closest point.
            if (distanceSquared(box, from.lerp(to, (lo + hi) * 0.5)) <= radiusSq) return true;
        }
        return false;
    }

    /**
     * Clamping each coordinate into the box gives the nearest point on or in it, so the result is
     * zero inside. For example, with box 0..1 on every axis and p = (2, 0.5, -1), dx = 1, dy = 0
     * and dz = -1, giving 2.
     */
    private static double distanceSquared(AABB box, Vec3 p) {
        double dx = p.x - Math.clamp(p.x, box.minX, box.maxX);
        double dy = p.y - Math.clamp(p.y, box.minY, box.maxY);
        double dz = p.z - Math.clamp(p.z, box.minZ, box.maxZ);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Rotates the two horizontal corners (b[0], b[2]) and (b[3], b[5]) about the local origin,
     * then translates. Height is only offset by y0. With a quarter-turn rotation the rotated box
     * stays axis-aligned, so two opposite corners define it. Callers pass values that are already
     * scaled.
     */
    public static AABB worldBox(float[] b, double x0, double y0, double z0, float yaw) {
        double r = Math.toRadians(yaw);
        // Trig is rounded to whole numbers, so the rotation snaps to quarter turns.
        double cos = Math.rint(Math.cos(r));
        // Math.rint rounds halves to even, so yaw 30 gives cos 0.866 → 1 and sin 0.5 → 0, and the
        // box is not rotated at all. Yaw 90 gives cos 0 and sin 1, which maps (x, z) to (-z, x).
        double sin = Math.rint(Math.sin(r));
        double ax = b[0] * cos - b[2] * sin;
        double az = b[0] * sin + b[2] * cos;
        double bx = b[3] * cos - b[5] * sin;
        double bz = b[3] * sin + b[5] * cos;
        // The rotation can swap or negate the corners, so min and max are taken again. At yaw 90
        // the first scaled row has corners (6.24, -8.19) and (-6.76, 8.19), which gives x
        // -6.76..6.24 and z -8.19..8.19.
        return new AABB(
            x0 + Math.min(ax, bx), y0 + b[1], z0 + Math.min(az, bz),
            x0 + Math.max(ax, bx), y0 + b[4], z0 + Math.max(az, bz));
    }

    /**
     * Resolves shrines on either side: the client reads its own owner map, the server
     * reads the shrine manager.
     */
    private static java.util.Collection<ShrineEntity> shrines(net.minecraft.world.level.Level level) {
        return level.isClientSide()
            ? ShrineEntity.CLIENT_BY_OWNER.values()
            : ShrineManager.shrines();
    }

    /**
     * Extends block collision with the temple's boxes inside {@code searchBox},
     * on whichever side {@code level} is.
     */
    public static Iterable<net.minecraft.world.phys.shapes.VoxelShape> shapes(
            net.minecraft.world.level.Level level,
            AABB searchBox,
            Iterable<net.minecraft.world.phys.shapes.VoxelShape> original) {
        // extra is only allocated on the first overlapping box, so the usual case returns original
        // unchanged with no allocation.
        java.util.List<net.minecraft.world.phys.shapes.VoxelShape> extra = null;
        for (ShrineEntity shrine : shrines(level)) {
            // The shrine collection is not filtered by level here, so shrines belonging to another
            // level are skipped by identity.
            if (shrine.level() != level) continue;
            // The cut-off is measured from the shrine entity's position to the centre of the
            // search box. A shrine whose position lies farther than 40 blocks from that centre
            // adds nothing, however large the search box is.
            if (shrine.distanceToSqr(searchBox.getCenter()) > 1600.0D) continue; // 40 blocks
            for (AABB box : boxes(shrine)) {
                // Only boxes overlapping the search box are turned into shapes, which keeps the
                // added list small for narrow movement checks.
                if (!box.intersects(searchBox)) continue;
                if (extra == null) extra = new java.util.ArrayList<>();
                extra.add(net.minecraft.world.phys.shapes.Shapes.create(box));
            }
        }
        if (extra == null) return original;
        // Guava's concat gives a lazy view that yields the original shapes first and then the
        // temple shapes, without copying original.
        return com.google.common.collect.Iterables.concat(original, extra);
    }

}
