/*
 * Calls SoftwareMenuCursor.finishGui with the GuiGraphicsExtractor at the start of each
 * applyCursor(Window) call, before the extractor's own cursor handling runs.
 */
package com.valmetra.mixin;

import com.valmetra.client.SoftwareMenuCursor;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiGraphicsExtractor.class) public abstract class MenuCursorMixin { @Inject(method = "applyCursor", at = @At("HEAD")) private void gojo$menuPointer(Window window, CallbackInfo callback) { SoftwareMenuCursor.finishGui((GuiGraphicsExtractor)(Object)this); } }
