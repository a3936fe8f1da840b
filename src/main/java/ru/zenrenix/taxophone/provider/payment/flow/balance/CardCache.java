/*
 * Keeps saved cards in one static list shared across the process. setCards stores the caller's
 * list reference, so later addCard and removeCard calls change that same list. clearCards swaps in
 * a new empty list rather than emptying the old one.
 */
package ru.zenrenix.taxophone.provider.payment.flow.balance;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.payment.model.SavedCard;

public class CardCache {

    private static List<SavedCard> cards = new ArrayList<>();

    public static List<SavedCard> getCards() {
        return cards;
    }

    public static SavedCard findCardById(String id) {
        for (SavedCard card : cards) {
            // Returns the first card whose id equals the argument, or null if none matches.
            if (id.equals(card.getCardId())) {
                return card;
            }
        }

        return null;
    }

    public static void setCards(List<SavedCard> cards) {
        CardCache.cards = cards;
    }

    public static void addCard(SavedCard card) {
        cards.add(card);
    }

    public static int getCardCount() {
        return cards.size();
    }

    public static void removeCard(SavedCard card) {
        // Uses List.remove(Object), which removes the first equal element and leaves the list
        // unchanged when the card is absent.
        cards.remove(card);
    }

    public static void clearCards() {
        cards = new ArrayList<>();
    }

}
