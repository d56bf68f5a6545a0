// Stand-in for AzureLib's easing types: the easing curves the mod uses, as plain math.
package mod.azure.azurelib.animation.easing;

import it.unimi.dsi.fastutil.doubles.Double2DoubleFunction;

public enum AzEasingTypes {
    EASE_IN_OUT_SINE,
    EASE_IN_OUT_CUBIC;

    /** The easing function on 0..1; the argument is an optional easing value, unused by these two. */
    public Double2DoubleFunction buildTransformer(Double value) {
        return switch (this) {
            case EASE_IN_OUT_SINE -> t -> -(Math.cos(Math.PI * t) - 1) / 2;
            case EASE_IN_OUT_CUBIC -> t -> t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2;
        };
    }
}
