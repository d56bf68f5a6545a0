/*
 * Simulates jump height by adding up per-tick velocity under gravity and 0.98 drag, for at most
 * 200 ticks. raised bisects 48 times for the launch velocity that reaches one block higher.
 */
package com.valmetra.megumi;

public final class ShikigamiJump {
	public static double height(double velocity, double gravity) {
		double height = 0;
		for (int tick = 0; tick < 200 && velocity > 0; tick++, velocity = (velocity - gravity) * 0.98) height += velocity;
		return height;
	}
	public static double raised(double velocity, double gravity) {
		double target = height(velocity, gravity) + 1;
		double low = velocity, high = velocity + 1;
		for (int i = 0; i < 48; i++) {
			double mid = (low + high) * 0.5;
			if (height(mid, gravity) > target) high = mid;
			else low = mid;
		}
		return (low + high) * 0.5;
	}
	private ShikigamiJump() {
	}
}
