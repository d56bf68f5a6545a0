package com.valmetra.entity;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Shared read contract for domain entities, implemented separately by each domain's entity. */
public interface ClashingDomain {
    int age();
    boolean closing();
    /** True while the caster is still casting the domain. */
    boolean casting();
    void close();
    UUID ownerUuid();
    Vec3 position();
    /** Where the field itself is anchored; defaults to {@link #position()}. */
    default Vec3 domainPosition() { return position(); }

    double domainRadius();
    /** Open (no barrier) vs closed. */
    boolean openType();
    default boolean closedShrine() { return false; }
    default boolean hometown() { return false; }
    default boolean mutualLove() { return false; }
    default boolean ironMountain() { return false; }
    default boolean selfEmbodiment() { return false; }
    default boolean shadowGarden() { return false; }
    /** True when the field is none of the other kinds. */
    default boolean voidType() {
        // Open fields are never void, whatever other flags they report.
        return !openType()
                && !closedShrine()
                && !hometown()
                && !mutualLove()
                && !selfEmbodiment()
                && !ironMountain()
                && !shadowGarden();
    }

    /** Entity id of the clash partner, negative when not clashing. */
    int clashPartner();
    void setClashPartner(int id);
    /** Clash roster; empty by default. */
    default String clashRoster() { return ""; }
    /**
     * The default setters discard their argument, so a domain that overrides neither keeps an
     * empty roster and a clock of -1.
     */
    default void setClashRoster(String roster) { }
    /** Clash clock in ticks; -1 by default. */
    default int clashClock() { return -1; }
    default void setClashClock(int ticks) { }
    boolean broken();
    void setBroken(boolean v);

    /**
     * A clash is active exactly when the partner id is zero or more, so passing any negative id to
     * setClashPartner ends it.
     */
    default boolean clashing() { return clashPartner() >= 0; }
}
