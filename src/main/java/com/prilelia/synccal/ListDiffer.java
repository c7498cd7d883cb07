/*
 * Matches items of a source list against a target list with the callback's areItemsSame test.
 * Matched pairs go to onUpdated, unmatched source items to onAdded, and targets left unmatched to
 * onRemoved. For source [A, B] and target [B, C] the calls are onAdded(A), onUpdated(B, B),
 * onRemoved(C).
 */
package com.prilelia.synccal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ListDiffer {

    public interface DiffCallback {
        void onAdded(Object item);

        void onRemoved(Object item);

        void onUpdated(Object sourceItem, Object targetItem);

        boolean areItemsSame(Object sourceItem, Object targetItem);
    }

    public static void diff(List sourceList, List targetList, DiffCallback callback) {
        // A working copy, so the caller's target list is untouched and each target can be claimed
        // by at most one source item.
        List remainingTargets = new ArrayList(targetList);
        for (Object sourceItem : sourceList) {
            boolean found = false;
            Iterator it = remainingTargets.iterator();
            while (it.hasNext()) {
                Object targetItem = it.next();
                if (callback.areItemsSame(sourceItem, targetItem)) {
                    // Removing through the list is safe only because the loop breaks right after;
                    // continuing would make the iterator fail.
                    remainingTargets.remove(targetItem);
                    callback.onUpdated(sourceItem, targetItem);
                    found = true;
                    break;
                }
            }
            if (!found) {
                callback.onAdded(sourceItem);
            }
        }
        Iterator it2 = remainingTargets.iterator();
        while (it2.hasNext()) {
            callback.onRemoved(it2.next());
        }
    }
}
