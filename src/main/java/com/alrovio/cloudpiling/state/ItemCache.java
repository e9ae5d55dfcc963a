/*
 * Holds a static list of PileSession items that is shared across the process.
 */
package com.alrovio.cloudpiling.state;

import com.alrovio.cloudpiling.model.PileSession;

import java.util.ArrayList;
import java.util.List;

public class ItemCache {
    public ItemCache() {}
    public static List<PileSession> items = new ArrayList<>();
    public static void clear() {
        // clear replaces the list instead of emptying it, so any old reference keeps its contents.
        items = new ArrayList<>();
    }
}
