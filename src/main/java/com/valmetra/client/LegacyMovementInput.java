/*
 * Resets a client Input in place: six boolean fields are set false and two numeric fields set to
 * zero, mutating the caller's instance and returning nothing.
 */
package com.valmetra.client;

import net.minecraft.client.player.Input;

/** Releases every movement key and zeroes both movement impulses. */
public final class LegacyMovementInput {
    public static void stop(Input direction) {
        direction.f_108571_ = false;
        direction.f_108570_ = false;
        direction.f_108569_ = false;
        direction.f_108568_ = false;
        direction.f_108573_ = false;
        direction.f_108572_ = false;
        direction.f_108566_ = 0;
        direction.f_108567_ = 0;
    }
}
