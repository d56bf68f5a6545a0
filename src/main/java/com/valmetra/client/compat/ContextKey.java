/*
 * Typed key for extra data; equality depends only on id.
 */
package com.valmetra.client.compat;

import net.minecraft.resources.ResourceLocation;

public record ContextKey<T>(ResourceLocation id) {}
