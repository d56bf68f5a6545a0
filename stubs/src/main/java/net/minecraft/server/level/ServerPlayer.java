// Stand-in for Minecraft's ServerPlayer: plain, not the game.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private GameType gameMode = GameType.SURVIVAL;
    private boolean disconnected;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public ServerLevel serverLevel() { return level(); }
    @Override public MinecraftServer getServer() { return server; }

    public GameType gameMode() { return gameMode; }
    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    public boolean hasDisconnected() { return disconnected; }

    @Override public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }
    @Override public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        super.closeContainer();
    }

    @Override public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean setCamera) {
        if (!super.teleportTo(level, x, y, z, relatives, yRot, xRot, setCamera)) return false;
        hurtMarked = true; // the position packet carries the teleport's motion to the client
        return true;
    }

    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        // Any op gets level 4 here, while the game reads each op's own level, 1 to 4, from the ops
        // list.
        int permission = server != null && server.getPlayerList().isOp(getGameProfile()) ? 4 : 0;
        return new net.minecraft.commands.CommandSourceStack(this::sendSystemMessage, position(), level(), permission,
            getGameProfile().name(), getDisplayName(), server, this);
    }

    @Override public void tick() { super.tick(); getFoodData().tick(this); }

    /** The server's player moves by its client's packets: its own move checks no fall; doCheckFallDamage does. */
    @Override protected void checkFallDamage(double y, boolean onGround, net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos) {}

    /** A move packet's fall check: the fall distance grows by the move down, and a landing (the packet's on-ground) takes the fall. */
    public void doCheckFallDamage(double movementX, double movementY, double movementZ, boolean onGround) {
        net.minecraft.core.BlockPos pos = getOnPos();
        super.checkFallDamage(movementY, onGround, level().getBlockState(pos), pos);
    }
}
