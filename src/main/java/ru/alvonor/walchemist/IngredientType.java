package ru.alvonor.walchemist;

/** The type of an ingredient that {@link Mixer#mixEffect} takes. */
public interface IngredientType {
}
