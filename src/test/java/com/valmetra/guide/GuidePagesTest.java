/*
 * Checks that every character's technique menu and every guide page draw text and contain no
 * untranslated keys. draw renders a screen into a render-state extractor and scans each printed
 * string with RAW_KEY. It collects each match, tagged with where it was found, into one sorted set
 * that must end up empty. It returns the number of strings drawn, so callers can also confirm that
 * something was printed.
 */
package com.valmetra.guide;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.TechniqueScreen;
import com.valmetra.client.guide.GuideBookScreen;
import com.valmetra.client.guide.GuideContent;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.Test;

class GuidePagesTest extends Play {
    /**
     * Matches any text shaped like a translation key with a valmetra segment, for example
     * "gui.valmetra.title", which appears only when a lookup fell back to the raw key.
     */
    static final Pattern RAW_KEY = Pattern.compile("[a-z0-9_]+\\.valmetra\\.[a-z0-9_.]+");

    /** Draws the screen and collects untranslated keys from what it printed. */
    static int draw(Screen screen, String where, Set<String> raw) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(host.minecraft());
        // Renders with the mouse at 10, 10 and a partial tick of 0.
        screen.extractRenderState(g, 10, 10, 0f);
        for (String text : g.texts()) for (Matcher m = RAW_KEY.matcher(text); m.find(); ) raw.add(where + ": " + m.group());
        return g.texts().size();
    }

    @Test void everyCharactersGuidePagesAndMenuAreTranslatedAndDraw() {
        Set<String> raw = new TreeSet<>();
        for (SorcererCharacter c : SorcererCharacter.values()) {
            run("/power " + c.id);
            run("key techniques");
            assertInstanceOf(TechniqueScreen.class, host.minecraft().screen, c.id);
            assertTrue(draw(host.minecraft().screen, c.id + " menu", raw) > 0);
            run("close");
            for (GuideContent.Entry entry : GuideContent.entriesFor(c)) {
                // Each guide entry's body must resolve to non-blank text for the character before
                // its page is drawn.
                assertFalse(entry.body(c).getString().isBlank(), c.id + " " + entry.id());
                GuideBookScreen page = new GuideBookScreen(null, entry.technique(), c);
                host.minecraft().setScreen(page);
                assertTrue(draw(page, c.id + " " + entry.id(), raw) > 0);
            }
            // Clears the screen after each character's pages, so the next /power command and
            // techniques key start from no open screen.
            host.minecraft().setScreen(null);
        }
        assertTrue(raw.isEmpty(), "untranslated: " + raw);
        assertTrue(host.errors().isEmpty(), host.errors().toString());
        run("/power remove");
    }
}
