/*
 * Covers the two starter books. Logging in delivers them according to the STARTER_BOOKS bits.
 * Using a book opens its screen. Choosing in the character book sets the character and uses up the
 * book. The server handles ChooseCharacterPayload strictly: it needs the book in the inventory,
 * matches ids exactly, picks a character for "random", refuses to switch an existing character
 * while keeping the book, and takes only the book when the same character is chosen again.
 */
package com.valmetra.guide;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.ability.AbilityManager;
import com.valmetra.client.guide.CharacterBookScreen;
import com.valmetra.client.guide.GuideBookScreen;
import com.valmetra.network.ChooseCharacterPayload;
import com.valmetra.power.ModAttachments;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GuideBooksTest extends Play {
    @AfterEach void reset() {
        run("close");
        run("/power remove");
        p().getInventory().clearContent();
    }

    /**
     * Posts the logged-in event for the server player directly, then returns the output of one
     * tick, where any welcome message appears.
     */
    static String login() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p()));
        return run("tick");
    }

    /** Holds the item in the selected slot and presses the use key. */
    static String use(Item item) {
        p().getInventory().setItem(0, new ItemStack(item));
        run("key hotbar.1");
        return run("key use");
    }

    @Test void starterBooksAreDeliveredOnceAndRetriedPerBit() {
        assertTrue(host.startOutput().contains("Welcome! Check your books to begin."), host.startOutput());
        // Resetting the bits to 0 makes the next login deliver both books again and store 3.
        p().setData(ModAttachments.STARTER_BOOKS, 0);
        assertTrue(login().contains("Welcome!"));
        assertEquals(1, count(ModBooks.GUIDE.get()));
        assertEquals(1, count(ModBooks.CHARACTERS.get()));
        assertEquals(3, p().getData(ModAttachments.STARTER_BOOKS));
        p().getInventory().clearContent();
        assertFalse(login().contains("Welcome!"), "books are handed out only once");
        assertEquals(0, count(ModBooks.GUIDE.get()));
        // The value 2 marks only the character book as delivered, so the login gives the guide
        // again, while a character book that has already been used up is not replaced.
        p().setData(ModAttachments.STARTER_BOOKS, 2);
        login();
        assertEquals(1, count(ModBooks.GUIDE.get()));
        assertEquals(0, count(ModBooks.CHARACTERS.get()), "a used character book is not given back");
    }

    @Test void usingBooksOpensGuideAndCharacterScreens() {
        assertTrue(use(ModBooks.GUIDE.get()).contains("[screen]"));
        assertInstanceOf(GuideBookScreen.class, host.minecraft().screen);
        run("close");
        use(ModBooks.CHARACTERS.get());
        assertInstanceOf(CharacterBookScreen.class, host.minecraft().screen);
    }

    @Test void choosingInTheCharacterBookSetsCharacterAndConsumesBook() {
        use(ModBooks.CHARACTERS.get());
        // Clicks the "›" label before the Sukuna choice, which the test then finds by its label.
        clickLabel("›");
        String out = clickLabel("Choose Ryomen Sukuna");
        assertTrue(out.contains("Character selected: Ryomen Sukuna"), out);
        assertEquals(SorcererCharacter.SUKUNA, AbilityManager.character(p()));
        assertEquals(0, count(ModBooks.CHARACTERS.get()));
        assertNull(host.minecraft().screen, "book closes after the choice");
    }

    /**
     * Sends the choice straight from the client, as the book screen would, and runs one tick so
     * the server handles it.
     */
    static void choose(String id) {
        ClientPacketDistributor.sendToServer(new ChooseCharacterPayload(id));
        run("tick");
    }

    @Test void choiceNeedsTheBookAndCannotSwitchAnExistingCharacter() {
        choose("gojo");
        assertFalse(AbilityManager.hasPower(p()), "no character book: refused");
        p().getInventory().add(new ItemStack(ModBooks.CHARACTERS.get()));
        // "Gojo" with a capital letter and "nobody" are both refused, because ids must match
        // exactly.
        choose("Gojo");
        choose("nobody");
        assertFalse(AbilityManager.hasPower(p()), "ids are exact");
        choose("random");
        assertTrue(AbilityManager.hasPower(p()), "random picks a character");
        var picked = AbilityManager.character(p());
        p().getInventory().add(new ItemStack(ModBooks.CHARACTERS.get()));
        // Picks whichever of gojo and sukuna differs from the current character, so the switch
        // attempt is always a real change.
        choose(picked == SorcererCharacter.GOJO ? "sukuna" : "gojo");
        choose("random");
        assertEquals(picked, AbilityManager.character(p()), "a chosen character cannot be switched");
        assertEquals(1, count(ModBooks.CHARACTERS.get()), "a refused switch keeps the book");
        // Choosing the current id again is accepted only in that it uses up the book.
        choose(picked.id);
        assertEquals(0, count(ModBooks.CHARACTERS.get()), "re-choosing the same character only uses up the book");
    }
}
