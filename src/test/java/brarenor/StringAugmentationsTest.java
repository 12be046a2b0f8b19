/*
 * Checks that the String augmentations parse numbers, throw NumberFormatException on bad input,
 * and format with one or several arguments.
 */
package brarenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class StringAugmentationsTest {

    @Test
    void conversionsParseNumbers() {
        assertEquals(42, StandardAugmentations$java$lang$String.toInt("42"));
        assertEquals(-7, StandardAugmentations$java$lang$String.toInteger("-7"));
        // 9000000000 is above the int maximum of 2147483647, so only the long conversion can hold
        // it.
        assertEquals(9000000000L, StandardAugmentations$java$lang$String.toLong("9000000000"));
        assertEquals(1.5f, StandardAugmentations$java$lang$String.toFloat("1.5"));
        assertEquals(2.25, StandardAugmentations$java$lang$String.toDouble("2.25"));
    }

    @Test
    void conversionsOfNonNumbersThrowNumberFormatException() {
        assertThrows(NumberFormatException.class, () -> StandardAugmentations$java$lang$String.toInt("x"));
        // Integer parsing rejects the fraction in "1.5" instead of truncating it.
        assertThrows(NumberFormatException.class, () -> StandardAugmentations$java$lang$String.toInteger("1.5"));
        // An empty string is not a number, so toLong throws as well.
        assertThrows(NumberFormatException.class, () -> StandardAugmentations$java$lang$String.toLong(""));
        assertThrows(NumberFormatException.class, () -> StandardAugmentations$java$lang$String.toFloat("one"));
        assertThrows(NumberFormatException.class, () -> StandardAugmentations$java$lang$String.toDouble("two"));
    }

    @Test
    void formatTakesOneOrSeveralArguments() {
        assertEquals("<one>", StandardAugmentations$java$lang$String.format("<%s>", "one"));
        assertEquals("left-right", StandardAugmentations$java$lang$String.format("%s-%s", "left", "right"));
        // Each %d takes an Integer argument, here 2, 3 and 5.
        assertEquals("2+3=5", StandardAugmentations$java$lang$String.format("%d+%d=%d", 2, 3, 5));
    }
}
