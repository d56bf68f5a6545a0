// Stand-in for Brigadier's ImmutableStringReader: plain, not the library.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();
}
