/*
 * Shows one quantity row per product from the products content provider and returns a Bom list for
 * the dish passed in. initRows loads the materials and prefills each row from any incoming Bom
 * with the same material uuid. onFinished walks materials and countInputs by index and keeps only
 * rows above zero.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.util.CursorParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 菜品用料: 每个原料填一道菜用多少(原料的单位), 留空的不用. 带回 extra.bomList.
 */
public class ProductBomActivity extends ProductFormActivity {

    private Product cuisine;
    /**
     * Set once in initRows from the provider and read again in onFinished, so its order must match
     * countInputs.
     */
    private List<Product> materials;
    private final List<EditText> countInputs = new ArrayList<>();

    public static void startForResult(Activity activity, int requestCode, Product product, ArrayList<Bom> bomList) {
        Intent intent = new Intent(activity, ProductBomActivity.class);
        intent.putExtra("extra.product", product);
        intent.putParcelableArrayListExtra("extra.bomList", bomList);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected String getFormTitle() {
        return "用料";
    }

    @Override
    protected void initRows() {
        cuisine = getIntent().getParcelableExtra("extra.product");
        ArrayList<Bom> bomList = getIntent().getParcelableArrayListExtra("extra.bomList");
        try (Cursor cursor = getContentResolver().query(ManifestNotifier.Products.productUri(getPackageName()), null, null, null, null)) {
            materials = CursorParser.parseProducts(cursor, false);
        }
        for (Product material : materials) {
            String count = "";
            if (bomList != null) {
                for (Bom bom : bomList) {
                    if (material.uuid.equals(bom.materialUUID)) {
                        // If several incoming entries name the same material, the last one's count
                        // is shown.
                        count = String.valueOf(bom.count);
                    }
                }
            }
            // A row reads, for example, 面粉(kg), or just the name when the material has no unit.
            countInputs.add(addRow(material.name + (material.unit == null ? "" : "(" + material.unit + ")"), count, true));
        }
    }

    @Override
    protected void onFinished() {
        ArrayList<Bom> boms = new ArrayList<>();
        for (int i = 0; i < materials.size(); i++) {
            double count = numberOf(countInputs.get(i));
            // Each kept row becomes a new Bom for this dish; for example, counts 0.2, 0 and -1
            // give a single entry.
            if (count > 0) {
                Bom bom = new Bom();
                bom.cuisineUUID = cuisine.uuid;
                bom.materialUUID = materials.get(i).uuid;
                bom.materialName = materials.get(i).name;
                bom.count = count;
                boms.add(bom);
            }
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("extra.bomList", boms));
        finish();
    }
}
