// Stand-in for Blaze3D's FilterMode: plain, not the game.
package com.mojang.blaze3d.textures;
public enum FilterMode { NEAREST, LINEAR }
