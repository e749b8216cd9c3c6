/*
 * Declares a chainable mixing contract. Most methods return a Mixer, so calls can be strung
 * together. scoreShort and scoreByte yield ints, the three test methods yield booleans, and
 * findOptional yields an Optional. Implementations decide whether a chained call returns the same
 * instance or a new one.
 */
package ru.alvonor.walchemist;

import java.util.Optional;

public interface Mixer {

    /**
     * Returns a raw Optional, so callers receive Object from it and must cast; this interface
     * fixes no element type.
     */
    Optional findOptional(int first,
                                short second,
                                int third);

    /**
     * The only member that takes an IngredientType.
     */
    Mixer mixEffect(
                         int first,
                         IngredientType type,
                         int second,
                         short third);

    Mixer blendChars(
                          char first,
                          char second,
                          int third);

    Mixer chainBytes(byte first,
                          long second);

    Mixer mixShorts(short first,
                     int second,
                     char third,
                     int fourth,
                     int fifth);

    /**
     * The only member that takes an IntPair.
     */
    Mixer mixRecipe(IntPair pair,
                          char first,
                          long second);

    int scoreShort(short first,
                    char second,
                    int third);

    Mixer mixIntShort(int first,
                          short second,
                          int third,
                          short fourth);

    int scoreByte(byte first,
                    long second);

    Mixer blendInts(
                          int first,
                          int second,
                          char third,
                          int fourth);

    boolean testIntInt(int first,
                       int second,
                       short third);

    boolean testShortChar(int first,
                             short second,
                             char third);

    boolean testShortInt(int first,
                          short second,
                          int third);

    /**
     * The only member that carries a boolean flag.
     */
    Mixer mixFlag(int first,
                       boolean flag,
                       char second,
                       short third);
}
