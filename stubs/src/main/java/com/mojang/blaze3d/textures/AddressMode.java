// Stand-in for Blaze3D's AddressMode: plain, not the game.
package com.mojang.blaze3d.textures;
public enum AddressMode { REPEAT, CLAMP_TO_EDGE }
