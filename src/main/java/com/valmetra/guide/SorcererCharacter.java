/*
 * Lists the selectable characters, each with a string id and an icon number. byId searches
 * linearly and returns null for any unknown id, which CharacterSelection rejects unless the id is
 * "random".
 */
package com.valmetra.guide;

public enum SorcererCharacter {
    GOJO("gojo", 18), SUKUNA("sukuna", 22), YUJI("yuji", 35), TOJI("toji", 48),
    YUTA("yuta", 64), MEGUMI("megumi", 67), MAHITO("mahito", 78), TODO("todo", 84),
    JOGO("jogo", 87), GETO("geto", 92), URAUME("uraume", 103), DABURA("dabura", 107),
    CHOSO("choso", 112);
    public final String id; public final int icon;
    SorcererCharacter(String id, int icon) { this.id = id; this.icon = icon; }
    public String key() { return "character.valmetra." + id; }
    public static SorcererCharacter byId(String id) {
        for (SorcererCharacter c : values()) if (c.id.equals(id)) return c;
        return null;
    }
}
