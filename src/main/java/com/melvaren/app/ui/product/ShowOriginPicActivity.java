/*
 * Shows a product's full-size picture. start passes the image name as an extra, and onCreate loads
 * it into the image view with the default product icon as the fallback drawable.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.catering.R;
import com.melvaren.app.util.ImageLoader;

/**
 * 商品的原图: 照片缓存目录里名为iconName的图片
 */
public class ShowOriginPicActivity extends BaseActivity {

    public static void start(Activity activity, String productUUID, String iconName) {
        Intent intent = new Intent(activity, ShowOriginPicActivity.class);
        intent.putExtra("extra.productUUID", productUUID);
        intent.putExtra("extra.iconName", iconName);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_origin_pic);
        findWidget();
        // The title is set after findWidget, once the title views are bound.
        setTitle("商品图片");
        // ImageLoader resolves the image by its iconName extra, with icon_product_default passed
        // as the fallback.
        ImageLoader.display(this, getIntent().getStringExtra("extra.iconName"),
                (ImageView) findViewById(R.id.origin_pic_iv), R.drawable.icon_product_default);
    }

    @Override
    protected String getPageId() {
        return "ShowOriginPicActivity";
    }
}
