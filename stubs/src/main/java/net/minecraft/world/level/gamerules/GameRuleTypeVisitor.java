// Stand-in for Minecraft's GameRuleTypeVisitor: plain, not the game.
package net.minecraft.world.level.gamerules;

public interface GameRuleTypeVisitor {
    default <T> void visit(GameRule<T> rule) {}
    default void visitBoolean(GameRule<Boolean> rule) { visit(rule); }
}
