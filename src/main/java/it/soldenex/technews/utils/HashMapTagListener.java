package it.soldenex.technews.utils;

import java.util.HashMap;

/**
 * Receives the answer of a single-result task; the tag tells which task answered.
 */
public interface HashMapTagListener {
    void OnCompleted(HashMap<String, String> result, String tag);

    void OnCancelled(String error);
}
