// Stand-in for Brigadier's Message: plain, not the library.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
