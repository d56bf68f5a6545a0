// Stand-in for LowDragLib2's HDRColor: a colour with an intensity, plain.
package com.lowdragmc.lowdraglib2.math;

public record HDRColor(float r, float g, float b, float a, float intensity) {
}
