/*
 * Registers per-player attachments for the shadow technique. Each has an empty default, a codec
 * field for saving, and copyOnDeath so the value survives respawn.
 */
package com.valmetra.megumi;

import com.valmetra.power.ModAttachments;
import com.mojang.serialization.Codec;

import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class TenShadowsData {
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, Long>>> READY =
		ModAttachments.ATTACHMENTS.register("ten_shadows_ready", () -> AttachmentType.builder(() -> Map.<String, Long>of())
			.serialize(Codec.unboundedMap(Codec.STRING, Codec.LONG).fieldOf("ready")).copyOnDeath().build());
	/**
	 * Keys are the kind name plus the summon index, as ShikigamiUpgrades builds them, mapped to
	 * stored health.
	 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, Float>>> HEALTH =
		ModAttachments.ATTACHMENTS.register("ten_shadows_health", () -> AttachmentType.builder(() -> Map.<String, Float>of())
			.serialize(Codec.unboundedMap(Codec.STRING, Codec.FLOAT).fieldOf("health")).copyOnDeath().build());
	/**
	 * Holds the five items shown by ShadowStorageMenu.
	 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<ItemContainerContents>> STORAGE =
		ModAttachments.ATTACHMENTS.register("shadow_storage", () -> AttachmentType.builder(() -> ItemContainerContents.EMPTY)
			.serialize(ItemContainerContents.CODEC.fieldOf("items")).copyOnDeath().build());
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> STORAGE_READY =
		ModAttachments.ATTACHMENTS.register("shadow_storage_ready", () -> AttachmentType.builder(() -> 0L)
			.serialize(Codec.LONG.fieldOf("ready")).copyOnDeath().build());
	/**
	 * Keys read "SOURCE>RECIPIENT", and values are the TenShadows.clock time at which the gift
	 * expires.
	 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, Long>>> INHERITANCE =
		ModAttachments.ATTACHMENTS.register("shadow_inheritance", () -> AttachmentType.builder(() -> Map.<String, Long>of())
			.serialize(Codec.unboundedMap(Codec.STRING, Codec.LONG).fieldOf("gifts")).copyOnDeath().build());
	/**
	 * Maps a kind name to the clock time its defeat timeout ends; ShikigamiInheritance.tick
	 * removes expired entries.
	 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, Long>>> DEFEATED =
		ModAttachments.ATTACHMENTS.register("shadow_defeated", () -> AttachmentType.builder(() -> Map.<String, Long>of())
			.serialize(Codec.unboundedMap(Codec.STRING, Codec.LONG).fieldOf("defeated")).copyOnDeath().build());
	/**
	 * OPTIONAL_CODEC allows the empty default stack to be saved.
	 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<ItemStack>> MAHORAGA_WHEEL =
		ModAttachments.ATTACHMENTS.register("shadow_mahoraga_wheel", () -> AttachmentType.builder(() -> ItemStack.EMPTY)
			.serialize(ItemStack.OPTIONAL_CODEC.fieldOf("wheel")).copyOnDeath().build());
	/**
	 * The empty body is enough: calling it initializes the class, which runs the static
	 * registrations above.
	 */
	public static void init() {
	}
	private TenShadowsData() {
	}
}
