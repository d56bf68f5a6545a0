// Stand-in for Minecraft's EquipmentLayerRenderer: plain, not the game (armour drawing does nothing).
package net.minecraft.client.renderer.entity.layers;
public class EquipmentLayerRenderer {}
