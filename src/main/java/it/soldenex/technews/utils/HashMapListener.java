package it.soldenex.technews.utils;

import java.util.HashMap;

/**
 * Receives the answer of a single-result task that needs no tag.
 */
public interface HashMapListener {
    void OnCompleted(HashMap<String, String> result);

    void OnCancelled(String error);
}
