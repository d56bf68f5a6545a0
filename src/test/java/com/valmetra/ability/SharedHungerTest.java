/*
 * Measures saturation lost to 960 ticks of held jumping, once without power and once with yuji.
 * Without power, one saturation point must be lost. With power, the saturation level must show no
 * loss.
 */
package com.valmetra.ability;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import org.junit.jupiter.api.Test;

class SharedHungerTest extends Play {
    /** Saturation the player loses jumping for a while (80 jumps tire by 4, one saturation point). */
    static float jumpingCost() {
        home();
        // Food and saturation are topped up first so the loss comes from saturation.
        p().getFoodData().eat(20, 20);
        float before = p().getFoodData().getSaturationLevel();
        run("hold jump");
        run("tick 960");
        run("release jump");
        return before - p().getFoodData().getSaturationLevel();
    }

    @Test void efficientBodyTiresPoweredPlayersLess() {
        run("/power remove");
        assertEquals(1.0F, jumpingCost(), 1e-3, "80 jumps without power");
        run("/power yuji");
        // At 3.2, the exhaustion stays below the 4.0 at which vanilla removes a saturation point,
        // so the level shows no loss.
        assertEquals(0.0F, jumpingCost(), 1e-3, "80 jumps with power tire by 3.2 only");
        run("/power remove");
    }
}
