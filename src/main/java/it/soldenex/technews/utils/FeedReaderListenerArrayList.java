package it.soldenex.technews.utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives the rows of a list task; the tag tells which task answered.
 */
public interface FeedReaderListenerArrayList {
    void OnCompleted(ArrayList<HashMap<String, String>> result, String tag);

    void OnCancelled(String error);
}
