// Stand-in for FML's FMLEnvironment: plain, not the game. The launcher sets the side it runs.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;

}
