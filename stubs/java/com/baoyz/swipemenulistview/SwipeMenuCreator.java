/*
 * Stand-in for the SwipeMenuListView library (com.baoyz, not served by any registry): builds the
 * menu that a swipe reveals on a row. SwipeMenuListView calls it once per swipe gesture.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
