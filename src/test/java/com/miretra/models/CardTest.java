package com.miretra.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miretra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J46: the card check that AddCardActivity runs before a card is saved. */
@RunWith(RobolectricTestRunner.class)
public class CardTest {

    @Test
    public void validNumberPassesAndBadNumberFails() {
        assertTrue(new Card("4242424242424242", 12, 2040, "123").validate());
        assertFalse(new Card("4242424242424241", 12, 2040, "123").validate());
        assertFalse(new Card("4242424242424242", 12, 2001, "123").validate());
    }

    @Test
    public void brandPicksItsImage() {
        assertEquals(R.drawable.ic_visa, Card.getImageResource(Card.CardType.VISA));
        assertEquals(R.drawable.ic_amex, Card.getImageResource(Card.CardType.AMERICAN_EXPRESS));
    }
}
