// Stand-in for Brigadier's LiteralMessage: plain, not the library.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
    @Override public String toString() { return getString; }
}
