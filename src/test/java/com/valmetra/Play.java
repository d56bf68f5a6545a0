package com.valmetra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmetra.mob.JjkMobRules;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Host;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import org.junit.jupiter.api.BeforeAll;

/** The test classes' shared fixture: each class boots its own host (a fresh JVM per class) and these steps. */
public class Play {
    public static Host host;

    @BeforeAll protected static void boot() { host = Host.boot(); }

    public static ServerPlayer p() { return host.player(); }

    /** Runs one typed line and echoes it with what it printed. */
    public static String run(String line) { String o = host.run(line); System.out.print("> " + line + "\n" + o); return o; }

    /** A character test's start: technique destruction off, no screen or entity left, bare head, the power anew, all unlocked and ready. */
    public static void fresh(String power) {
        p().level().getGameRules().set(JjkMobRules.TECHNIQUE_DESTRUCTION.get(), false);
        closeScreens();
        discardOthers();
        p().setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        run("/power remove");
        run("/power " + power);
        run("/unlockall");
        run("/power resetcooldowns");
        run("/power resetburnout");
    }

    /** The player back at the start, looking ahead, at full health. */
    public static void home() {
        host.localPlayer().setPos(0.5, 64, 0.5);
        run("look 0 0");
        heal();
    }

    public static void heal() { p().setHealth(p().getMaxHealth()); }

    public static void closeScreens() { while (host.minecraft().screen != null) run("close"); }

    /** Discards every entity but the players. */
    public static void discardOthers() {
        for (Entity e : p().level().getAllEntities()) if (!(e instanceof Player)) e.discard();
    }

    /** The entities of a type, by its path (e.g. "zombie"), oldest first. */
    public static List<Entity> all(String type) {
        List<Entity> list = new ArrayList<>();
        for (Entity e : p().level().getAllEntities())
            if (!e.isRemoved() && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals(type)) list.add(e);
        return list;
    }

    /** The living entities of a class within 40 blocks. */
    public static <T extends Entity> List<T> all(Class<T> type) {
        return p().level().getEntitiesOfClass(type, p().getBoundingBox().inflate(40), Entity::isAlive);
    }

    /** Summons a mob at (x, 64, z) and keeps it still there, like {NoAI:1}: drops the walk its first AI tick began. */
    @SuppressWarnings("unchecked")
    public static <T extends Mob> T still(String type, double x, double z) {
        run("/summon " + type + " " + x + " 64 " + z);
        List<Entity> found = all(type.substring(type.indexOf(':') + 1));
        Mob mob = (Mob) found.get(found.size() - 1);
        mob.setNoAi(true);
        mob.setPos(x, 64, z);
        mob.setDeltaMovement(Vec3.ZERO);
        mob.setSpeed(0);
        mob.xxa = 0;
        mob.zza = 0;
        return (T) mob;
    }

    /** A still zombie straight ahead of the start, at z. */
    public static <T extends Mob> T zombie(double z) { return still("minecraft:zombie", 0.5, z); }

    /** x of the current new ground (see newGround). */
    public static double groundX = 0.5;

    /** A character test's start on ground no blast has cratered yet (40 blocks on each time): all unlocked, an empty hand. */
    public static void newGround(String power) {
        groundX += 40;
        host.localPlayer().setPos(groundX, 64, 0.5);
        run("/power " + power);
        run("/unlockall");
        run("key hotbar.2");
        run("look 0 5");
    }

    /** A still zombie ahead on the new ground, at z. */
    public static <T extends Mob> T zombieAt(double z) { return still("minecraft:zombie", groundX, z); }

    /** A character test's end: cooldowns reset, other entities gone, hotbar slot 1, no power. */
    public static void leaveGround() {
        run("/power resetcooldowns");
        discardOthers();
        run("key hotbar.1");
        run("/power remove");
        run("tick 2");
    }

    public static <T extends LivingEntity> T withHealth(T e, float health) {
        e.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        e.setHealth(health);
        return e;
    }

    /** How many inventory slots hold the item. */
    public static int count(Item item) {
        int n = 0;
        for (int i = 0; i < p().getInventory().getContainerSize(); i++) n += p().getInventory().getItem(i).is(item) ? 1 : 0;
        return n;
    }

    /** A villager without AI 1.6 blocks in front of the player (looking ahead). */
    public static LivingEntity villagerInFront() {
        var v = EntityTypes.VILLAGER.create(p().level(), EntitySpawnReason.COMMAND);
        v.setNoAi(true);
        v.setPos(p().getX(), p().getY(), p().getZ() + 1.6);
        p().level().addFreshEntity(v);
        return v;
    }

    /** A second player joins at (x, z), through the launcher's join line. */
    public static ServerPlayer join(String name, double x, double z) {
        run("join " + name + " " + x + " " + z);
        return host.server().getPlayerList().getPlayerByName(name);
    }

    /** Clicks the open screen's first widget whose label starts with the prefix. */
    public static String clickLabel(String prefix) {
        int i = 0;
        for (var c : host.minecraft().screen.children()) {
            if (!(c instanceof AbstractWidget w)) continue;
            if (w.getMessage().getString().startsWith(prefix)) return run("click " + i);
            i++;
        }
        throw new AssertionError("no button " + prefix);
    }

    public static IEventBus modBus() { return ModList.get().getModContainerById(ValmeTra.MODID).orElseThrow().getEventBus(); }

    /** The mod's HUD layers, by id path, as it registers them. */
    public static Map<String, GuiLayer> guiLayers() {
        RegisterGuiLayersEvent event = new RegisterGuiLayersEvent();
        modBus().post(event);
        Map<String, GuiLayer> layers = new LinkedHashMap<>();
        event.getLayers().forEach(l -> layers.put(l.id().getPath(), l.layer()));
        return layers;
    }

    /** Every stored attachment of the player encodes and decodes back to the same value. */
    public static void attachmentsRoundTrip() {
        List<String> failures = new ArrayList<>();
        for (var a : p().attachmentMap().entrySet()) {
            @SuppressWarnings("unchecked") var type = (AttachmentType<Object>) a.getKey();
            if (!type.isSerializable()) continue;
            Map<String, Object> saved = new LinkedHashMap<>();
            try {
                type.serializer().encode(a.getValue(), saved);
                Object loaded = type.serializer().decode(saved);
                boolean same = a.getValue() instanceof ItemStack s ? ItemStack.matches(s, (ItemStack) loaded) : Objects.equals(a.getValue(), loaded);
                if (!same) failures.add(a.getKey() + ": " + a.getValue() + " -> " + loaded);
            } catch (RuntimeException e) {
                failures.add(a.getKey() + ": " + a.getValue() + " threw " + e);
            }
        }
        assertTrue(failures.isEmpty(), String.join("\n", failures));
    }
}
