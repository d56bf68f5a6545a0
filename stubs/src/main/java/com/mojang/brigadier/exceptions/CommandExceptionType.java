// Stand-in for Brigadier's CommandExceptionType: plain, not the library.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
