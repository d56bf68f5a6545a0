/*
 * Mirrors the server's technique activity into a HUD. Payloads set two 64-bit active masks, with
 * ids below 64 in the first, and start 24-tick flash timers. Each client tick fades every icon in
 * or out and clears everything after 100 ticks without a payload, or when the player is dead or a
 * spectator. A level change calls reset, which also drives the Infinity hum sound. render places
 * the visible icons in rows of five that grow upward, and reserves that height in the right-side
 * HUD stack.
 */
package com.valmetra.client;

import com.valmetra.ability.InvertedSpearCombat;
import com.valmetra.client.guide.PixelIcons;
import com.valmetra.network.TechniqueActivityPayload;
import com.valmetra.progression.Technique;

import java.util.Arrays;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Technique-specific motion with no gameplay authority. Activation timing is server-authored. */
@EventBusSubscriber(modid="valmetra",value=Dist.CLIENT)
public final class TechniqueActivityHud {
    private static final Technique[] TECHNIQUES = Technique.values(); private static final int ICON_SIZE=13, STRIDE=16, COLUMNS=5;
    /**
     * Indexed by technique id: LEFT holds flash ticks, FADE the current alpha and PREVIOUS the
     * previous tick's alpha for interpolation.
     */
    private static final int[] LEFT=new int[Technique.values().length]; private static final float[] FADE=new float[Technique.values().length], PREVIOUS=new float[Technique.values().length];
    /**
     * seen is the age at the last payload, which the 100-tick timeout is measured from.
     */
    private static long activeMask, activeExtra, age, seen; private static ClientLevel world;

    public static void handle(TechniqueActivityPayload p){ ClientLevel level=Minecraft.getInstance().level; if(level==null)return; if(world!=level)reset(); world=level; activeMask=p.activeMask(); activeExtra=p.activeExtra(); seen=age; for(Technique t:TECHNIQUES)if((t.id<64?(p.flashedMask()&t.bit()):(p.flashedExtra()&t.extraBit()))!=0)LEFT[t.id]=24; }
    public static boolean active(Technique t){return t.id<64?(activeMask&t.bit())!=0:(activeExtra&t.extraBit())!=0;} public static void reset(){seen=age=activeMask=activeExtra=0; Arrays.fill(LEFT,0); Arrays.fill(FADE,0f); Arrays.fill(PREVIOUS,0f); world=null; InfinityHumSound.reset();}
    /**
     * Fading in at 0.12 per tick takes about 9 ticks to reach full; fading out at 0.09 takes about
     * 12.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post e){Minecraft mc=Minecraft.getInstance(); if(mc.player==null||mc.level==null||mc.level!=world){if(world!=null)reset();return;} if(mc.isPaused())return; age++; if(age-seen>100||!mc.player.isAlive()||mc.player.isSpectator()){activeMask=0; activeExtra=0; Arrays.fill(LEFT,0);} for(Technique t:TECHNIQUES){int i=t.id; PREVIOUS[i]=FADE[i]; boolean show=active(t)||LEFT[i]>0; if(LEFT[i]>0)LEFT[i]--; FADE[i]=Mth.clamp(FADE[i]+(show?0.12f:-0.09f),0,1);} InfinityHumSound.update();}
    /**
     * Counting uses the larger of the two alphas so an icon that is just fading out still gets a
     * slot; seven icons need two rows, which reserve 32 pixels. Alpha is smoothstepped and scale
     * eases from 0.86 to 1. For combat block with a spear tool, one pip shows whether the tool is
     * off cooldown; otherwise pips show the hits left, three pixels apart when there are more than
     * three. Raising the sine to the 12th power limits the twinkle to brief flashes.
     */
    public static void render(GuiGraphicsExtractor g, DeltaTracker dt){Minecraft mc=Minecraft.getInstance(); if(mc.player==null||mc.gui.hud.isHidden()||mc.player.isSpectator())return; float pt=dt.getGameTimeDeltaPartialTick(false), time=age+pt; int n=0; for(Technique t:TECHNIQUES) if(Math.max(FADE[t.id],PREVIOUS[t.id])>0.01f)n++; if(n==0)return; int rows=(n+COLUMNS-1)/COLUMNS, slot=0, x=g.guiWidth()/2+10, y=g.guiHeight()-mc.gui.hud.rightHeight-11; mc.gui.hud.rightHeight+=rows*STRIDE; for(Technique t:TECHNIQUES){float lf=Mth.lerp(pt,PREVIOUS[t.id],FADE[t.id]), a=lf*lf*(3-2*lf); if(a<=0.001f)continue; int bx=x+(slot%COLUMNS)*STRIDE, by=y-(slot/COLUMNS)*STRIDE; slot++; float v=1f-(float)Math.pow(1-lf,3), scale=0.86f+0.14f*v; g.pose().pushMatrix(); g.pose().translate(bx+ICON_SIZE/2f,by+ICON_SIZE/2f+2f*(1-a)); g.pose().scale(scale,scale); g.pose().translate(-bx-ICON_SIZE/2f,-by-ICON_SIZE/2f); float p=0.5f+0.5f*Mth.sin(time*0.065f+t.id*0.7f); g.fill(bx,by,bx+13,by+13,argb(a*0.42f,0x09172A)); g.fill(bx+2,by+ICON_SIZE-1,bx+ICON_SIZE-2,by+ICON_SIZE,argb(a*(0.3f+0.3f*p),0x69CBFF)); PixelIcons.draw(g,PixelIcons.icon(t),bx,by,13,argb(a*(0.88f+0.12f*p),0xFFFFFF)); if(t==Technique.COMBAT_BLOCK){boolean weaponCycle=InvertedSpearCombat.tool(mc.player.getMainHandItem())||InvertedSpearCombat.tool(mc.player.getUseItem()); ItemStack active=InvertedSpearCombat.tool(mc.player.getUseItem())?mc.player.getUseItem():mc.player.getMainHandItem(); int hits=weaponCycle?(mc.player.getCooldowns().isOnCooldown(active)?0:1):ClientCombatBlock.hitsLeft(mc.player), maxHits=weaponCycle?1:ClientCombatBlock.maxHits(), gap=maxHits>3?3:4; for(int i=0;i<maxHits;i++)g.fill(bx+2+i*gap,by+ICON_SIZE-2,bx+2+i*gap+2,by+ICON_SIZE,argb(a,i<hits?0xD2F3FF:0x263849));} if(t==Technique.SIX_EYES||t==Technique.INFINITY||t==Technique.AMPLIFIED_INFINITY||t==Technique.AUTO_RCT||t==Technique.BODY_REINFORCEMENT){float twinkle=(float)Math.pow(Math.max(0,Mth.sin(time*0.048f+t.id)),12)*a; int sx=bx+9,sy=by+3,c=argb(twinkle,0xDBFAFF); g.fill(sx-1,sy,sx+2,sy+1,c); g.fill(sx,sy-1,sx+1,sy+2,c);} g.pose().popMatrix();}}
    /**
     * Alpha is clamped to the 0–1 range, scaled to 0–255 and placed in the top byte.
     */
    private static int argb(float alpha,int rgb){return Math.round(Mth.clamp(alpha,0,1)*255)<<24|rgb;} private TechniqueActivityHud(){}
}
