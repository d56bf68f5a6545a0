/*
 * Adds a HUD layer, drawn above all others, that shows the True Form time remaining as m:ss, or
 * the cooldown when the form is not active. It appears only for players with Sukuna progression.
 * reservedHeight reports the 18 pixels the bar takes so other HUDs can stack around it.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.ability.SukunaTrueForm;
import com.valmetra.client.guide.PixelIcons;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * Remaining time takes precedence over cooldown. Ticks round up to whole seconds: 21 ticks shows
 * 0:02 and 1250 ticks shows 1:03. The bar sits above Mahoraga's HUD by subtracting that HUD's
 * reserved height.
 */
@EventBusSubscriber(modid="valmetra",value=Dist.CLIENT)
public final class SukunaFormHud { public static int reservedHeight(){LocalPlayer p=Minecraft.getInstance().player; return p!=null && ClientProgression.sukuna() && (SukunaTrueForm.remaining(p)>0||SukunaTrueForm.cooldown(p)>0)?18:0;} @SubscribeEvent public static void register(RegisterGuiLayersEvent e){e.registerAboveAll(ValmeTra.id("true_form_hud"),SukunaFormHud::render);} public static void render(GuiGraphicsExtractor g, DeltaTracker dt){Minecraft mc=Minecraft.getInstance(); if(reservedHeight()==0||mc.gui.hud.isHidden())return; LocalPlayer p=mc.player; int ticks=SukunaTrueForm.remaining(p)>0?SukunaTrueForm.remaining(p):SukunaTrueForm.cooldown(p); int s=(ticks+19)/20, x=g.guiWidth()-160, y=g.guiHeight()-74-MahoragaAdaptationHud.reservedHeight(); g.fill(x,y,x+152,y+16,0xA00C1019); PixelIcons.draw(g,20,x+2,y+1,14,0xFFFF6677); g.text(mc.font,Component.translatable(SukunaTrueForm.remaining(p)>0?"hud.valmetra.true_form":"hud.valmetra.true_form_ready",String.format(Locale.ROOT,"%d:%02d",s/60,s%60)),x+20,y+4,0xFFECEFF5,true);} private SukunaFormHud(){} }
