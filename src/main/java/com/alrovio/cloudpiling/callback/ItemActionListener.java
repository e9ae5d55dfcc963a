/*
 * Reports an action on a list item, identified by its position.
 */
package com.alrovio.cloudpiling.callback;

public interface ItemActionListener {
    void onItemAction(int position);
}
