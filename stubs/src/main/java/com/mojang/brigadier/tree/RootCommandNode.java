// Stand-in for Brigadier's RootCommandNode: plain, not the library.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        // Unlike Brigadier's root, passes no redirect modifier or fork flag.
        super(null, s -> true, null);
    }

    @Override public String getName() { return ""; }

    @Override public void parse(StringReader reader, CommandContextBuilder<S> context) {}

    @Override protected int sortOrder() { return 0; }

    @Override public String toString() { return "<root>"; }
}
