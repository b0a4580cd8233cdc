package it.soldenex.technews.utils;

/**
 * Another name for HashMapTagListener, kept for the screens that implement it.
 */
public interface FeedReaderListenerHashMap extends HashMapTagListener {
}
