/*
 * Stand-in for the SwipeMenuListView library (com.baoyz, not served by any registry): an adapter
 * set on a SwipeMenuListView may implement this to say which rows may be swiped open.
 */
package com.baoyz.swipemenulistview;

public interface ICanSwipeController {

    /** @param position the row's position in this adapter */
    boolean canSwipe(int position);
}
