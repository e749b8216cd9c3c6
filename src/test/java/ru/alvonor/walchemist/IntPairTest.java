/*
 * Checks that IntPair equality and hash use both ints, and that mix returns the first value and
 * mix3 the second, whatever their other arguments.
 */
package ru.alvonor.walchemist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class IntPairTest {
    @Test
    void equalsAndHashCodeCompareBothValues() {
        IntPair pair = IntPair.of(3, 4);
        assertEquals(IntPair.of(3, 4), pair);
        // The expected hash for (3, 4) is 31 * 3 + 4 = 97.
        assertEquals(31 * 3 + 4, pair.hashCode());
        assertNotEquals(IntPair.of(3, 5), pair);
        assertNotEquals(IntPair.of(2, 4), pair);
        assertNotEquals(null, pair);
        assertNotEquals("3,4", pair);
    }

    @Test
    void mixReadsFirstAndMix3ReadsSecond() {
        IntPair pair = IntPair.of(3, 4);
        assertEquals(3, pair.mix((short) 1, 2L));
        assertEquals(4, pair.mix3((short) 1, (short) 2, 5));
    }
}
