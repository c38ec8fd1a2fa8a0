/*
 * Opens the order search screen, searches for a product name with the keyboard's search action and
 * reads the rows through ManifestTestData. It then switches the tab to check a second list. Of the
 * three orders stored, "面粉" appears in two: one written with save and one with a target warehouse,
 * and each tab is expected to show just one of them. A second screen is then recreated as after a
 * configuration change, to check that a search on the restored screen still fills its list.
 */
package com.melvaren.app.ui.manifest;

import android.support.design.widget.TabLayout;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.melvaren.app.catering.R;
import com.melvaren.lib.modcore.model.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import static com.melvaren.app.ui.manifest.ManifestTestData.line;
import static com.melvaren.app.ui.manifest.ManifestTestData.now;
import static com.melvaren.app.ui.manifest.ManifestTestData.rows;
import static com.melvaren.app.ui.manifest.ManifestTestData.save;
import static com.melvaren.app.ui.manifest.ManifestTestData.services;
import static com.melvaren.app.ui.manifest.ManifestTestData.store;
import static com.melvaren.app.ui.manifest.ManifestTestData.waitUntil;

/**
 * Searching orders by a product name, on the 货单 and 仓单 tabs of the search screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestSearchActivityTest {

    @Test
    public void searchesOrdersByKeyword() throws Exception {
        services().getWarehouseService().createShopWarehouse();
        long now = now();
        save(1, now - 60, "", line("可乐", 2, 3));
        save(0, now - 120, "", line("面粉", 1, 20));
        Manifest move = new Manifest();
        move.type = 6;
        move.dateInSecond = now - 180;
        move.targetWarehouseID = 1;
        store(move, new Manifest.ManifestTransaction[]{line("面粉", 5, 0)}, null);

        ManifestSearchActivity activity = Robolectric.buildActivity(ManifestSearchActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.manifest_list_lv);
        EditText search = activity.findViewById(R.id.search_manifest_et);
        // The search runs on the editor action, not on text change, so the text is set first.
        search.setText("面粉");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "可乐" does not match the keyword, and the order with a target warehouse belongs to the
        // other tab. That leaves the single "-20 面粉" row.
        waitUntil(() -> rows(list).equals(Collections.singletonList("-20 面粉")));

        ((TabLayout) activity.findViewById(R.id.search_manifest_tl)).getTabAt(1).select();
        waitUntil(() -> rows(list).equals(Collections.singletonList("默认仓库 > 网店仓库 面粉")));

        // Recreated as after a rotation: a search updates the restored list.
        ActivityController<ManifestSearchActivity> controller = Robolectric.buildActivity(ManifestSearchActivity.class).setup();
        controller.recreate();
        ListView restored = controller.get().findViewById(R.id.manifest_list_lv);
        EditText box = controller.get().findViewById(R.id.search_manifest_et);
        box.setText("面粉");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> rows(restored).equals(Collections.singletonList("-20 面粉")));
    }
}
