package it.soldenex.technews.Model;

/**
 * Marks a Taboola page among the slider and slideshow pages.
 */
public class TaboolaNews {
}
