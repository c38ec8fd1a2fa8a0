/*
 * Static helpers shared by the table screen tests. Rows are seeded by inserting ContentValues
 * through the app's ContentResolver at ManifestNotifier URIs built for the app package, and the
 * new row id is parsed from the last path segment of the returned URI so that tables can be linked
 * to their region and type. stored reads one column back in provider order. waitUntil is the
 * polling loop every test uses to let background loading finish, and gesture builds a touch
 * sequence on which swipeDelete and drag rely.
 */
package com.melvaren.app.ui.table;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.sku.SkuBaseListActivity;
import com.melvaren.lib.modservice.provider.ManifestNotifier;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rows of the table screens written and read through the app's provider, and the user's gestures.
 */
class TableData {

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    static String pkg() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    static long addRegion(String name) {
        ContentValues values = new ContentValues();
        values.put("regionName", name);
        // The returned URI's last segment is the new row id; parseLong throws if it is not a
        // number.
        return Long.parseLong(resolver().insert(ManifestNotifier.TableRegionUris.getContentUri(pkg()), values).getLastPathSegment());
    }

    static long addType(String deskType) {
        ContentValues values = new ContentValues();
        values.put("deskType", deskType);
        return Long.parseLong(resolver().insert(ManifestNotifier.TableTypeUris.getContentUri(pkg()), values).getLastPathSegment());
    }

    static long addTable(String name, long regionId, long typeId) {
        ContentValues values = new ContentValues();
        values.put("tableName", name);
        // Ids returned by addRegion and addType.
        values.put("regionID", regionId);
        values.put("typeID", typeId);
        return Long.parseLong(resolver().insert(ManifestNotifier.DiningTableUris.getContentUri(pkg()), values).getLastPathSegment());
    }

    static void addDish(String name, double price) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("sellPrice", price);
        values.put("isSKUHidden", true);
        // Unlike the other inserts, the returned URI is not used and no id is returned.
        resolver().insert(ManifestNotifier.Products.cuisineUri(pkg()), values);
    }

    /**
     * The values of one column, in the provider's order
     */
    static List<String> stored(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        // A null projection returns all columns; try-with-resources closes the cursor, and
        // getColumnIndexOrThrow throws if the column is missing.
        try (Cursor cursor = resolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    /**
     * Up to 1500 rounds, each advancing the main looper 20 ms of its clock, testing the condition
     * and then sleeping 10 ms of real time for background threads. The worst case is about 15 s of
     * sleep and 30 s of looper time before the test fails; because the looper is idled before the
     * first check, even a condition that is already true runs pending work once.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    static List<String> shownNames(Activity activity) {
        ListView list = activity.findViewById(R.id.sku_list_lv);
        List<String> names = new ArrayList<>();
        // Reads the adapter rather than the views, so rows without a view count too; every item
        // must be a SkuBaseListActivity.SkuItem2.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((SkuBaseListActivity.SkuItem2) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    static void gesture(View view, float x0, float y0, float x1, float y1) {
        // Every event shares one down time, so they form a single gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Five moves at evenly spaced fifths of the path, 10 ms of looper time apart. Example:
        // from x 470 to 280, they land at 432, 394, 356, 318 and 280.
        for (int i = 1; i <= 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        // 400 ms of looper time after the up lets animations and delayed callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Swipes row index left and taps the revealed delete button
     */
    static void swipeDelete(ListView list, int index) {
        int width = list.getWidth();
        // Vertical centre of the row, used as the height of both gestures.
        float rowY = list.getChildAt(index).getTop() + list.getChildAt(index).getHeight() / 2f;
        // Swipes 190 px left from 10 px inside the right edge; at width 480 that is x 470 to 280.
        gesture(list, width - 10, rowY, width - 200, rowY);
        // A tap of zero length 20 px from the right edge, where the swipe is expected to have
        // revealed the delete button.
        gesture(list, width - 20, rowY, width - 20, rowY);
    }

    /**
     * In sort mode, drags row from by its handle onto row to
     */
    static void drag(ListView sortList, int from, int to) {
        View handle = sortList.getChildAt(from).findViewById(R.id.item_sku_handle_iv);
        // The horizontal centre of the handle is kept for the whole drag, so it moves straight
        // down from the centre of row from to the centre of row to.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float fromY = sortList.getChildAt(from).getTop() + sortList.getChildAt(from).getHeight() / 2f;
        float toY = sortList.getChildAt(to).getTop() + sortList.getChildAt(to).getHeight() / 2f;
        gesture(sortList, x, fromY, x, toY);
    }
}
