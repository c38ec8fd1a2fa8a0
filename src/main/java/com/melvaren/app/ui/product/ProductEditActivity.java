/*
 * Lets a user create or edit one product record, either a material or a cuisine, covering its
 * name, category, unit, up to five photos, spec mode, prices, barcodes, opening inventory and, for
 * cuisine, extra properties and a bill of materials. onCreate wires the views in a fixed order:
 * findWidget, then initWidget, then setListener. initWidget either builds a blank product or asks
 * the presenter to load one, and the load callback fills the form through bindProduct. Child
 * screens edit a copy of the product and hand it back through onActivityResult, which replaces the
 * shared product field. The finish menu item runs validateInput, then SaveProductTask uploads new
 * photo files and inserts or updates the record through a ContentResolver.
 */
package com.melvaren.app.ui.product;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.presenter.IPhotoPresenter;
import com.melvaren.app.presenter.product.IBeginningInventoryPresenter;
import com.melvaren.app.presenter.product.IProductPresenter;
import com.melvaren.app.presenter.sku.IProductSkuPresenter;
import com.melvaren.app.resource.base.R;
import com.melvaren.app.ui.product.adapter.ProductPhotoAdapter;
import com.melvaren.app.ui.qrcode.ScanQRCodeActivity;
import com.melvaren.app.ui.type.CategoryListActivity;
import com.melvaren.app.ui.unit.UnitListActivity;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.app.view.IPhotoView;
import com.melvaren.app.view.product.IBeginningInventoryView;
import com.melvaren.app.view.product.IProductView;
import com.melvaren.app.view.sku.IProductSkuView;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.app.widget.WheelSelectView;
import com.melvaren.lib.common.util.FileUtils;
import com.melvaren.lib.common.util.KeyboardUtils;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.utils.BusinessUtils;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.util.CuisineValues;
import com.melvaren.useragent.UploadAgent;
import com.melvaren.useragent.callback.UploadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the view for the photo, product, opening-inventory and SKU presenters, and as the
 * click listener for its own rows and the photo popup buttons, so results from all of them arrive
 * as callbacks on this one activity.
 */
public class ProductEditActivity extends BaseActivity implements View.OnClickListener, IPhotoView,
        IProductView, IBeginningInventoryView, IProductSkuView, ProductPhotoAdapter.OnPhotoClickListener {

  /**
   * Asks for confirmation before switching spec mode, because switching discards the current
   * mode's data. specName is read from specType before it changes, so the message names the mode
   * being left. On confirmation the product flags are set for the new mode, updateSpecLayout
   * recomputes specType and the panels from those flags, and the opening inventory is emptied.
   * Declining changes nothing, because the negative button has no listener.
   */
  private void changeSpecType(int newSpecType, String typeName) {
    String specName = "";
    switch (specType) {
      case SPEC_TYPE_NO_SKU:
        specName = "无规格";
        break;
      case SPEC_TYPE_MULTI_SKU:
        specName = "多规格";
        break;
      case SPEC_TYPE_MAIN_ASSIST_UNIT:
        specName = "主辅单位";
        break;
    }
    String message = "是否切换到【" + typeName + "】" + productTypeName + ",一经修改,【" + specName + "】数据将全部清除";
    DialogUtils.showConfirmDialog(mContext, "请确定" + productTypeName + "信息修改", message, "是", "否", new DialogInterface
        .OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        specType = newSpecType;

        // Going back to the mode the product was loaded with restores the items cloned in
        // onProductLoaded; any other mode starts with no items. For a new product originalSpecType
        // is 0 and originalProductItems is null, so returning to no spec leaves productItems null,
        // a case the hint and warn methods check for.
        if (specType != originalSpecType) {
          product.productItems = new ProductItem[]{};
        } else {
          product.productItems = originalProductItems;
        }

        // The uniform sell price and the product barcode belong to the old mode, so both are
        // reset.
        product.sellPrice = 0;
        product.productBarCode = "";

        // attributeNames is indexed by the mode constant (0 no spec, 1 multi spec, 2 main/assist),
        // so the label follows the chosen wheel index.
        attributeNameTv.setText(attributeNames[newSpecType]);
        // The two flags encode the mode, and updateSpecLayout reads them back with
        // isMultiUnitEnable checked first. As (isMultiUnitEnable, isSKUHidden): no spec is (false,
        // true), multi spec is (false, false), main/assist is (true, true).
        if (newSpecType == SPEC_TYPE_NO_SKU) {
          product.isMultiUnitEnable = false;
          product.isSKUHidden = true;
        } else if (newSpecType == SPEC_TYPE_MULTI_SKU) {
          product.isMultiUnitEnable = false;
          product.isSKUHidden = false;
          // SKU values are reloaded only when the product already has a SKU uuid; otherwise the
          // uuid is created later, when the SKU name row is tapped.
          if (!TextUtils.isEmpty(product.getSkuUUID())) {
            skuPresenter.loadProductSku(product.getSkuUUID());
          }
        } else if (newSpecType == SPEC_TYPE_MAIN_ASSIST_UNIT) {
          product.isMultiUnitEnable = true;
          product.isSKUHidden = true;
        }
        updateSpecLayout();
        // Passing the emptied list to onBeginningInventoryLoaded blanks the new mode's inventory
        // hint, because an empty list has no nonzero count.
        beginningInventoryInfos.clear();
        onBeginningInventoryLoaded(beginningInventoryInfos);
      }
    }, null);
  }

  /**
   * Handled in onRequestPermissionsResult; any other code that arrives there is forwarded to the
   * photo presenter.
   */
  private static final int REQUEST_CAMERA_PERMISSION = 15;
  private static final int REQUEST_STORAGE_PERMISSION = 16;

  /**
   * Spec modes; their values also serve as indexes into attributeNames and as wheel positions.
   */
  private static final int SPEC_TYPE_NO_SKU = 0;
  private static final int SPEC_TYPE_MULTI_SKU = 1;
  private static final int SPEC_TYPE_MAIN_ASSIST_UNIT = 2;

  /**
   * Read from the extra.productType extra. The layout code treats any value other than cuisine as
   * material.
   */
  private static final int GOODS_TYPE_MATERIAL = 1;
  private static final int GOODS_TYPE_CUISINE = 2;

  /**
   * Each child screen's result is dispatched on these codes in onActivityResult, so they must stay
   * distinct from each other and from the photo presenter codes listed there.
   */
  private static final int REQUEST_SCAN_QR_CODE = 1;
  private static final int REQUEST_PICK_UNIT = 2;
  private static final int REQUEST_PICK_CATEGORY = 3;
  private static final int REQUEST_SKU_SELL_PRICE_BARCODE = 4;
  private static final int REQUEST_SKU_BAR_CODE = 5;
  private static final int REQUEST_MAIN_ASSIST_UNIT = 6;
  private static final int REQUEST_MAIN_ASSIST_SELL_PRICE_BARCODE = 7;
  private static final int REQUEST_MAIN_ASSIST_BAR_CODE = 8;
  private static final int REQUEST_SKU_BEGIN_INVENTORY = 9;
  private static final int REQUEST_MAIN_ASSIST_BEGIN_INVENTORY = 10;
  private static final int REQUEST_NO_SKU_BEGIN_INVENTORY = 11;

  private static final int REQUEST_PRODUCT_SKU = 12;
  private static final int REQUEST_COOK_INFO = 13;
  private static final int REQUEST_CUISINE_PROPERTY = 14;
  private static final int REQUEST_PRODUCT_BOM = 17;

  /**
   * Passes no goods type, so initWidget falls back to material. A null product opens the screen in
   * add mode.
   */
  public static void start(Context context, Product product) {
    Intent intent = new Intent(context, ProductEditActivity.class);
    intent.putExtra("extra.product", product);
    context.startActivity(intent);
  }

  /**
   * Also passes the goods type, which selects between the cuisine and material layouts and model
   * classes.
   */
  public static void start(Context context, Product product, int productType) {
    Intent intent = new Intent(context, ProductEditActivity.class);
    intent.putExtra("extra.product", product);
    intent.putExtra("extra.productType", productType);
    context.startActivity(intent);
  }

  private EditText nameEt;
  private RecyclerView photoRecyclerView;
  private LinearLayout categoryLayout;
  private TextView categoryTv;
  private LinearLayout unitLayout;
  private TextView unitTv;

  private EditText merchantCodeEt;

  private LinearLayout specialCuisineLayout;
  private LinearLayout cuisineInfoLayout;

  private LinearLayout materialEntryLayout;
  private LinearLayout sellMaterialLayout;
  private CheckBox sellMaterialCb;

  private LinearLayout attributeLayout;
  private TextView attributeNameTv;

  private LinearLayout noSkuInfoLayout;
  private EditText noSkuPriceEt;
  private TextView noSkuBeginInventoryTv;
  private EditText noSkuBarCodeEt;
  private ImageButton scanBarCodeButton;
  private LinearLayout skuInfoLayout;
  private LinearLayout skuNameLayout;
  private TextView skuNameTv;
  private LinearLayout skuPriceLayout;
  private TextView skuPriceTv;
  private LinearLayout skuBeginInventoryLayout;
  private TextView skuBeginInventoryTv;
  private LinearLayout skuBarCodeLayout;
  private TextView skuBarCodeTv;
  private LinearLayout mainAssistUnitLayout;
  private LinearLayout mainAssistUnitInfoLayout;
  private TextView mainAssistUnitNameTv;
  private LinearLayout mainAssistPriceLayout;
  private TextView mainAssistPriceTv;
  private LinearLayout mainAssistBeginInventoryLayout;
  private TextView mainAssistBeginInventoryTv;
  private LinearLayout mainAssistBarCodeLayout;
  private TextView mainAssistBarCodeTv;

  private EditText remarkEt;

  private CheckBox statusCb;

  private TextView statusTv;
  private TextView merchantCodeTv;

  private WheelSelectView attributeWheelView;
  private LinearLayout noSkuBeginInventoryLayout;
  private TextView mainAssistBarCodeDescTv;
  private LinearLayout sellPriceLayout;
  private View sellPriceView;

  /**
   * Photo source chooser; it is rebuilt on every showPhotoPopup call and dismissed by its own
   * buttons.
   */
  private PopupWindow photoPopup;

  /**
   * Inflated content root, used to hide the soft keyboard and as the anchor for the photo popup.
   */
  private View rootView;

  protected IProductPresenter productPresenter;
  protected IProductSkuPresenter skuPresenter;
  protected IBeginningInventoryPresenter beginningInventoryPresenter;
  protected IPhotoPresenter photoPresenter;

  /**
   * The product being edited. Loads, child-screen results and spec changes replace or mutate this
   * field, and SaveProductTask writes it out.
   */
  private Product product;
  /**
   * Photo slots 0 to 4. A slot holds a String for an existing stored image name, a File for a new
   * local image still to upload, or null when empty. initWidget writes all five keys, so the save
   * loop sees size() of 5 as long as only indexes 0 to 4 are written.
   */
  private Map<Integer, Object> imageMap = new HashMap<>(5);
  /**
   * Set only when initWidget creates a new product. SaveProductTask treats a non-empty value as
   * the signal to insert rather than update, and it is also the fallback owner uuid for product
   * items.
   */
  private String productUuid;
  private ProductPhotoAdapter photoAdapter;
  /**
   * BOM rows returned by the BOM screen; they are saved after the product, and only when
   * non-empty.
   */
  private ArrayList<Bom> bomList;

  /**
   * Slot chosen in onPhotoClick; read when the cropped image arrives in onPhotoCut.
   */
  private int pendingImageIndex;
  /**
   * Display width in pixels, passed to cropping and to compression.
   */
  private int screenWidth;
  /**
   * Wheel labels; the cuisine array has two entries and the material array has three.
   */
  private String[] attributeNames;
  /**
   * Copy of the loaded product items, restored when the user switches back to the loaded spec
   * mode. It is null for a new product, and after the SKU screen asks to clear data.
   */
  private ProductItem[] originalProductItems;
  /**
   * Kept so that a second tap on finish does not start another save while one is running.
   */
  private SaveProductTask saveTask;

  /**
   * Spec mode derived from the loaded product's flags in onProductLoaded; it stays 0 (no spec) in
   * add mode.
   */
  private int originalSpecType;
  /**
   * True when the screen was opened with a product; forwarded to the opening-inventory screens.
   */
  private boolean isEditMode;
  private String productTypeName;
  /**
   * SKU values from the last load, grouped by type into skuValueMap. An empty map blocks the SKU
   * price, barcode and inventory rows through warnIfNoSpec.
   */
  private List<SKUValue> skuValues = new ArrayList<>();
  private Map<String, List<SKUValue>> skuValueMap = new HashMap<>();

  /**
   * Current spec mode. changeSpecType assigns it, and updateSpecLayout resets it from the product
   * flags each time it runs.
   */
  private int specType;

  private int productType;

  @Override
  protected void findWidget() {
    super.findWidget();
    nameEt = (EditText) findViewById(R.id.name_product_et);
    photoRecyclerView = (RecyclerView) findViewById(R.id.photos_product_rv);
    categoryLayout = (LinearLayout) findViewById(R.id.category_product_ly);
    categoryTv = (TextView) findViewById(R.id.category_product_tv);
    unitLayout = (LinearLayout) findViewById(R.id.unit_product_ly);
    unitTv = (TextView) findViewById(R.id.unit_product_tv);

    merchantCodeEt = (EditText) findViewById(R.id.merchant_code_product_et);

    attributeLayout = (LinearLayout) findViewById(R.id.attribute_name_product_ly);
    attributeNameTv = (TextView) findViewById(R.id.attribute_name_product_tv);

    noSkuInfoLayout = (LinearLayout) findViewById(R.id.no_sku_info_ly);
    noSkuPriceEt = (EditText) findViewById(R.id.price_no_sku_et);
    noSkuBeginInventoryTv = (TextView) findViewById(R.id.begin_inventory_no_sku_tv);
    noSkuBarCodeEt = (EditText) findViewById(R.id.bar_code_no_sku_et);
    scanBarCodeButton = (ImageButton) findViewById(R.id.scan_bar_code_no_sku_ib);

    skuInfoLayout = (LinearLayout) findViewById(R.id.sku_info_ly);
    skuNameLayout = (LinearLayout) findViewById(R.id.sku_name_ly);
    skuNameTv = (TextView) findViewById(R.id.sku_name_tv);
    skuPriceLayout = (LinearLayout) findViewById(R.id.price_sku_ly);
    skuPriceTv = (TextView) findViewById(R.id.price_sku_tv);
    skuBeginInventoryLayout = (LinearLayout) findViewById(R.id.begin_inventory_sku_ly);
    skuBeginInventoryTv = (TextView) findViewById(R.id.begin_inventory_sku_tv);
    skuBarCodeLayout = (LinearLayout) findViewById(R.id.bar_code_sku_ly);
    skuBarCodeTv = (TextView) findViewById(R.id.bar_code_sku_tv);

    mainAssistUnitLayout = (LinearLayout) findViewById(R.id.major_auxiliary_unit_info_ly);
    mainAssistUnitInfoLayout = (LinearLayout) findViewById(R.id.main_assist_unit_info_ly);
    mainAssistUnitNameTv = (TextView) findViewById(R.id.name_major_auxiliary_unit_tv);
    mainAssistPriceLayout = (LinearLayout) findViewById(R.id.price_main_assist_ly);
    mainAssistPriceTv = (TextView) findViewById(R.id.price_main_assist_tv);

    mainAssistBeginInventoryLayout = (LinearLayout) findViewById(R.id.begin_inventory_main_assist_ly);
    mainAssistBeginInventoryTv = (TextView) findViewById(R.id.begin_inventory_major_auxiliary_tv);
    mainAssistBarCodeLayout = (LinearLayout) findViewById(R.id.bar_code_main_assist_ly);
    mainAssistBarCodeTv = (TextView) findViewById(R.id.bar_code_main_assist_tv);

    remarkEt = (EditText) findViewById(R.id.remark_product_et);

    statusCb = (CheckBox) findViewById(R.id.status_product_cb);
    attributeWheelView = (WheelSelectView) findViewById(R.id.attribute_product_wsv);
    noSkuBeginInventoryLayout = (LinearLayout) findViewById(R.id.begin_inventory_no_sku_ly);

    mainAssistBarCodeDescTv = (TextView) findViewById(R.id.bar_code_main_assist_des_tv);
    statusTv = (TextView) findViewById(R.id.status_product_tv);
    merchantCodeTv = (TextView) findViewById(R.id.merchant_code_product_tv);
    sellPriceLayout = (LinearLayout) findViewById(R.id.sell_price_ly);
    sellPriceView = findViewById(R.id.sell_price_view);

    specialCuisineLayout = (LinearLayout) findViewById(R.id.special_cuisine_ly);
    cuisineInfoLayout = (LinearLayout) findViewById(R.id.info_cuisine_ly);

    materialEntryLayout = (LinearLayout) findViewById(R.id.material_entry_ly);
    sellMaterialLayout = (LinearLayout) findViewById(R.id.sell_material_ll);
    sellMaterialCb = (CheckBox) findViewById(R.id.sell_material_cb);
  }

  @Override
  protected String getPageId() {
    return productTypeName + "添加或编辑";
  }

  /**
   * Fills the form from the loaded product. updateSpecLayout runs before the per-mode branch, so
   * specType already matches the product flags when the branch is chosen. Every mode requests
   * opening inventory, whose result arrives in onBeginningInventoryLoaded; multi spec also loads
   * the SKU values for the names row. Photos are rebuilt last, from the product's image names.
   */
  private void bindProduct() {
    nameEt.setText(product.getName());
    categoryTv.setText(product.getType());
    unitTv.setText(product.getUnit());
    String memo = product.getMemo();
    remarkEt.setText(memo);

    merchantCodeEt.setText(product.getProductMerchantCode());

    // The checkbox means enabled, so its state is the inverse of isGoodsHidden.
    statusCb.setChecked(!product.isGoodsHidden());

    sellMaterialCb.setChecked(product.forSale);

    updateSpecLayout();

    if (specType == SPEC_TYPE_NO_SKU) {
      noSkuBarCodeEt.setText(product.productBarCode);
      // String.valueOf on the double puts text such as "0.0" or "12.5" into the price field.
      noSkuPriceEt.setText(String.valueOf(product.sellPrice));
      beginningInventoryPresenter.loadBeginningInventory(product.getUuid());
    } else if (SPEC_TYPE_MULTI_SKU == specType) {
      skuPresenter.loadProductSku(product.getSkuUUID());
      beginningInventoryPresenter.loadBeginningInventory(product.getUuid());
      showSellPriceState(skuPriceTv, product.productItems);
      showBarCodeState(skuBarCodeTv, product.productItems);
    } else if (SPEC_TYPE_MAIN_ASSIST_UNIT == specType) {
      beginningInventoryPresenter.loadBeginningInventory(product.getUuid());
      showUnitNames(product.productItems);
      showSellPriceState(mainAssistPriceTv, product.productItems);
      showBarCodeState(mainAssistBarCodeTv, product.productItems);
    }
    initPhotos();
  }


  /**
   * Opening inventory rows for the product. Each load or inventory screen result replaces the
   * whole list, and material saves send it along.
   */
  private List<BeginningInventoryInfo> beginningInventoryInfos = new ArrayList<>();

  @Override
  public void onBeginningInventoryLoaded(@NonNull List<BeginningInventoryInfo> beginningInventoryInfos) {
    this.beginningInventoryInfos = beginningInventoryInfos;
    if (specType == SPEC_TYPE_NO_SKU) {
      showBeginInventoryState(noSkuBeginInventoryTv);
    } else if (specType == SPEC_TYPE_MULTI_SKU) {
      showBeginInventoryState(skuBeginInventoryTv);
    } else if (specType == SPEC_TYPE_MAIN_ASSIST_UNIT) {
      showBeginInventoryState(mainAssistBeginInventoryTv);
    }
  }
  /**
   * Marks the hint as entered when any row has a nonzero beginningCount. For example, counts 0, 0
   * and 3 mark it; an empty list or all-zero counts leave it blank.
   */
  private void showBeginInventoryState(TextView hint) {
    boolean isHasBeginning = false;
    for (BeginningInventoryInfo info : beginningInventoryInfos) {
      if (info.beginningCount != 0) {
        isHasBeginning = true;
        break;
      }
    }
    if (isHasBeginning) {
      hint.setText("已录入");
    } else {
      hint.setText("");
    }
  }

  /**
   * Treats the barcode as entered when the product-level barcode is set or any item has one. A
   * null items array means only the product-level barcode is checked.
   */
  private void showBarCodeState(TextView hint, ProductItem[] productItems) {
    boolean isHasBarCode = false;
    if (!TextUtils.isEmpty(product.productBarCode)) {
      isHasBarCode = true;
    } else {
      if (productItems != null) {
        for (ProductItem productItem : productItems) {
          if (!TextUtils.isEmpty(productItem.itemBarCode)) {
            isHasBarCode = true;
            break;
          }
        }
      }
    }
    if (isHasBarCode) {
      hint.setText("已录入");
    } else {
      hint.setText("");
    }
  }

  /**
   * Lists the assist units, meaning items whose unitUUID differs from the product's main unitUUID,
   * joined by "/". With items in units main, box and bag the text is "box/bag": the loop leaves a
   * trailing slash, which substring drops. With no assist items the text is cleared.
   */
  private void showUnitNames(ProductItem[] productItems) {
    StringBuilder stringBuilder = new StringBuilder();
    if (productItems != null) {
      for (ProductItem productItem : productItems) {
        if (!productItem.unitUUID.equals(product.unitUUID)) {
          stringBuilder.append(productItem.unitName).append("/");
        }
      }
    }
    if (stringBuilder.length() > 0) {
      String unitNames = stringBuilder.substring(0, stringBuilder.length() - 1);
      mainAssistUnitNameTv.setText(unitNames);
    } else {
      mainAssistUnitNameTv.setText("");
    }
  }

  // Groups the SKU values by their SKU type.
  private void groupSkuValues(List<SKUValue> values) {
    // Clearing first stops groups from a previous load from surviving. Values red(color), L(size),
    // blue(color) become color→[red, blue] and size→[L], with input order kept inside each group.
    skuValueMap.clear();
    for (SKUValue value : values) {
      String skuType = value.getSkuType();
      if (skuValueMap.containsKey(skuType)) {
        skuValueMap.get(skuType).add(value);
        continue;
      }
      List<SKUValue> typeValues = new ArrayList<>();
      typeValues.add(value);
      skuValueMap.put(skuType, typeValues);
    }
  }

  @Override
  protected void initWidget() {
    super.initWidget();
    Intent intent = getIntent();

    productType = intent.getIntExtra("extra.productType", GOODS_TYPE_MATERIAL);

    // Cuisine hides every opening-inventory row and the for-sale checkbox and shows its own rows.
    // Material does the opposite and also hides the no-spec sell price row until updateSpecLayout
    // decides on it.
    if (productType == GOODS_TYPE_CUISINE) {
      noSkuBeginInventoryLayout.setVisibility(View.GONE);
      skuBeginInventoryLayout.setVisibility(View.GONE);
      mainAssistBeginInventoryLayout.setVisibility(View.GONE);

      specialCuisineLayout.setVisibility(View.VISIBLE);
      cuisineInfoLayout.setVisibility(View.VISIBLE);

      sellMaterialLayout.setVisibility(View.GONE);
      materialEntryLayout.setVisibility(View.VISIBLE);

      productTypeName = "菜品";
    } else {
      nameEt.setHint("请输入原料名称");
      merchantCodeTv.setText("供应商");
      merchantCodeEt.setHint("请输入供应商信息");
      mainAssistBarCodeDescTv.setText("● 主辅原料条码");
      statusTv.setText("原料启用");

      noSkuBeginInventoryLayout.setVisibility(View.VISIBLE);
      skuBeginInventoryLayout.setVisibility(View.VISIBLE);
      mainAssistBeginInventoryLayout.setVisibility(View.VISIBLE);

      specialCuisineLayout.setVisibility(View.GONE);
      cuisineInfoLayout.setVisibility(View.GONE);

      sellMaterialLayout.setVisibility(View.VISIBLE);
      materialEntryLayout.setVisibility(View.GONE);
      sellPriceLayout.setVisibility(View.GONE);
      sellPriceView.setVisibility(View.GONE);

      productTypeName = "原料";
    }

    mTitleTv.setTextColor(0xffffffff);
    // The cuisine wheel has only two names, so main/assist units cannot be chosen for cuisine.
    if (productType == GOODS_TYPE_CUISINE) {
      attributeNames = new String[]{"无规格", "多规格"};
    } else {
      attributeNames = new String[]{"无规格", "多规格", "主辅单位"};
    }
    attributeWheelView.setData("请选择" + productTypeName + "属性", attributeNames);

    WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    Point point = new Point();
    windowManager.getDefaultDisplay().getSize(point);
    screenWidth = point.x;

    // Pre-filling five null slots makes SaveProductTask walk every slot.
    for (int i = 0; i < 5; i++) {
      imageMap.put(i, null);
    }

    // Without a product extra the screen is in add mode: a fresh Product or Cuisine gets a
    // generated uuid, starts enabled and in no-spec mode, and shows empty photo slots. With an
    // extra, the passed product is kept only until the presenter's full copy arrives in
    // onProductLoaded.
    product = intent.getParcelableExtra("extra.product");
    if (product == null) {
      if (productType == GOODS_TYPE_MATERIAL) {
        product = new Product();
      } else {
        product = new Cuisine();
      }
      mTitleTv.setText("添加" + productTypeName);
      statusCb.setChecked(true);
      productUuid = BusinessUtils.generateUUID();
      product.uuid = productUuid;
      // These flags put the new product in no-spec mode, which matches specType's default of 0.
      product.isSKUHidden = true;
      product.isMultiUnitEnable = false;
      initPhotos();

      isEditMode = false;
    } else {
      mTitleTv.setText("修改" + productTypeName);
      if (productType == GOODS_TYPE_MATERIAL) {
        productPresenter.queryOneProduct(product.getUuid());
      } else {
        productPresenter.queryOneCuisine(product.getUuid());
      }
      isEditMode = true;
    }

  }
  /**
   * Copies each non-empty image name into its slot in imageMap and into the adapter list. The
   * adapter list is packed: with only imageName and imageName3 set it holds [first, third], while
   * imageMap keeps them at slots 0 and 2. A new adapter and layout manager are created on each
   * call.
   */
  private void initPhotos() {
    ArrayList<String> photoNames = new ArrayList<>();
    if (!TextUtils.isEmpty(product.imageName)) {
      photoNames.add(product.imageName);
      imageMap.put(0, product.imageName);
    }
    if (!TextUtils.isEmpty(product.imageName2)) {
      photoNames.add(product.imageName2);
      imageMap.put(1, product.imageName2);
    }
    if (!TextUtils.isEmpty(product.imageName3)) {
      photoNames.add(product.imageName3);
      imageMap.put(2, product.imageName3);
    }
    if (!TextUtils.isEmpty(product.imageName4)) {
      photoNames.add(product.imageName4);
      imageMap.put(3, product.imageName4);
    }
    if (!TextUtils.isEmpty(product.imageName5)) {
      photoNames.add(product.imageName5);
      imageMap.put(4, product.imageName5);
    }

    LinearLayoutManager manager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
    photoRecyclerView.setLayoutManager(manager);
    photoAdapter = new ProductPhotoAdapter(mContext, photoNames);
    photoAdapter.setOnPhotoClickListener(this);
    photoRecyclerView.setAdapter(photoAdapter);
  }

  @Override
  public void onProductListLoaded(List<Product> products) {

  }

  @Override
  public void onProductUnitsLoaded(List<ProductUnit> units) {

  }

  @Override
  public void onCuisineListLoaded(List<Cuisine> cuisines) {

  }

  @Override
  public void onProductLoaded(Product product) {
    this.product = product;
    originalProductItems = this.product.productItems.clone();
    if (this.product.isMultiUnitEnable) {
      originalSpecType = SPEC_TYPE_MAIN_ASSIST_UNIT;
    } else if (this.product.isSKUHidden) {
      originalSpecType = SPEC_TYPE_NO_SKU;
    } else {
      originalSpecType = SPEC_TYPE_MULTI_SKU;
    }
    bindProduct();
  }

  @Override
  public void onCuisineLoaded(Cuisine cuisine) {
    onProductLoaded(cuisine);
  }

  @Override
  public void onProductAdded(Product product) {

  }

  @Override
  public void onSkuValueAdded(@Nullable SKUValue value) {

  }

  @Override
  public void onProductSkuLoaded(List<SKUValue> skuValues) {
    this.skuValues = skuValues;
    StringBuilder stringBuilder = new StringBuilder();
    for (SKUValue value : skuValues) {
      stringBuilder.append(value.getSkuValue()).append("/");
    }
    if (stringBuilder.length() > 0) {
      String skuNames = stringBuilder.substring(0, stringBuilder.length() - 1);
      skuNameTv.setText(skuNames);
    }
    groupSkuValues(this.skuValues);
  }

  @Override
  public void onSkuOperationResult(boolean result) {

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    KeyboardUtils.hideSoftInput(mContext, rootView);
    switch (requestCode) {
      // The scanned code fills the no-spec barcode field; onOptionsItemSelected reads it on save.
      case REQUEST_SCAN_QR_CODE:
        if (resultCode == RESULT_OK && data != null) {
          String qrCode = data.getStringExtra("extra.qrCode");
          noSkuBarCodeEt.setText(qrCode);
        }
        break;
      // The unit name is also stored in product.unit, which warnIfNoMainUnit checks.
      case REQUEST_PICK_UNIT:
        if (resultCode == RESULT_OK && data != null) {
          String unitName = data.getStringExtra("extra_key_select_unit_name");
          String unitUUID = data.getStringExtra("extra_key_select_unit_uuid");
          unitTv.setText(unitName);
          product.setUnitUUID(unitUUID);
          product.unit = unitName;
        }
        break;
      case REQUEST_PICK_CATEGORY:
        if (resultCode == RESULT_OK && data != null) {
          String categoryName = data.getStringExtra("extra_key_select_category_name");
          String categoryUUID = data.getStringExtra("extra_key_select_category_uuid");
          categoryTv.setText(categoryName);
          product.setCategoryUUID(categoryUUID);
          product.setType(categoryName);
        }
        break;
      case REQUEST_SKU_SELL_PRICE_BARCODE:
        if (RESULT_OK == resultCode) {
          product = data.getParcelableExtra("extra.product");
          showSellPriceState(skuPriceTv, product.productItems);
        }
        break;
      case REQUEST_SKU_BAR_CODE:
        if (RESULT_OK == resultCode) {
          product = data.getParcelableExtra("extra.product");
          showBarCodeState(skuBarCodeTv, product.productItems);
        }
        break;
      case REQUEST_MAIN_ASSIST_UNIT:
        if (RESULT_OK == resultCode) {
          product = data.getParcelableExtra("extra.product");
          showUnitNames(product.productItems);
        }
        break;
      case REQUEST_MAIN_ASSIST_SELL_PRICE_BARCODE:
        if (RESULT_OK == resultCode) {
          product = data.getParcelableExtra("extra.product");
          showSellPriceState(mainAssistPriceTv, product.productItems);
        }
        break;
      case REQUEST_MAIN_ASSIST_BAR_CODE:
        if (RESULT_OK == resultCode) {
          product = data.getParcelableExtra("extra.product");
          showBarCodeState(mainAssistBarCodeTv, product.productItems);
        }
        break;
      // All three inventory screens return the full list, which replaces the shared list and
      // refreshes the active hint.
      case REQUEST_MAIN_ASSIST_BEGIN_INVENTORY:
        if (RESULT_OK == resultCode) {
          beginningInventoryInfos = data.getParcelableArrayListExtra("extra.beginInventoryInfo");
          onBeginningInventoryLoaded(beginningInventoryInfos);
        }
        break;
      case REQUEST_NO_SKU_BEGIN_INVENTORY:
        if (RESULT_OK == resultCode) {
          beginningInventoryInfos = data.getParcelableArrayListExtra("extra.beginInventoryInfo");
          onBeginningInventoryLoaded(beginningInventoryInfos);
        }
        break;
      case REQUEST_SKU_BEGIN_INVENTORY:
        if (RESULT_OK == resultCode) {
          beginningInventoryInfos = data.getParcelableArrayListExtra("extra.beginInventoryInfo");
          onBeginningInventoryLoaded(beginningInventoryInfos);
        }
        break;
      // The SKU screen returns the product under a different key from the other screens and may
      // ask to clear per-item data. Clearing also nulls originalProductItems, so a later mode
      // switch cannot restore the old items. The reload then updates the names row and skuValueMap
      // through onProductSkuLoaded.
      case REQUEST_PRODUCT_SKU:
        if (RESULT_OK == resultCode) {
          boolean isClearData = data.getBooleanExtra("extra.clearProductData", false);
          product = data.getParcelableExtra("extra_key_product");
          if (isClearData) {
            product.productItems = new ProductItem[]{};
            skuBarCodeTv.setText("");
            skuBeginInventoryTv.setText("");
            skuPriceTv.setText("");
            originalProductItems = null;
          }
          skuPresenter.loadProductSku(product.getSkuUUID());
        }
        break;
      // request codes handled by the photo presenter
      case 1001:
      case 1003:
      case 1004:
      case 1006:
      case 6709:
        if (photoPresenter != null) {
          photoPresenter.onActivityResult(requestCode, resultCode, data);
        }
        break;

      // The cook info screen returns the whole cuisine, which replaces the product.
      case REQUEST_COOK_INFO:
        if (RESULT_OK == resultCode) {
          product = data.getParcelableExtra("extra.cuisine");
        }
        break;

      // The property row is shown only for cuisine, so the product is a Cuisine whenever this
      // result comes back.
      case REQUEST_CUISINE_PROPERTY:
        if (RESULT_OK == resultCode) {
          ((Cuisine) product).cuisineProperty = data.getStringExtra("extra_property");
        }
        break;

      // Replaces the BOM list, which SaveProductTask writes after the product.
      case REQUEST_PRODUCT_BOM:
        if (RESULT_OK == resultCode) {
          bomList = data.getParcelableArrayListExtra("extra.bomList");
        }
        break;

      default:
        break;
    }

  }

  @Override
  public void onBackPressed() {
    if (attributeWheelView.isShown()) {
      attributeWheelView.setVisibility(View.GONE);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Returns true and shows a toast when no SKU groups are loaded; callers go on only when it
   * returns false.
   */
  private boolean warnIfNoSpec() {
    boolean isDataWrong = false;
    if (skuValueMap == null || skuValueMap.isEmpty()) {
      ToastUtils.show(mContext, "请先选择规格");
      isDataWrong = true;
    }
    return isDataWrong;
  }

  @Override
  public void onClick(View v) {
    KeyboardUtils.hideSoftInput(mContext, rootView);
    int id = v.getId();
    if (id == R.id.attribute_name_product_ly) {
      attributeWheelView.show();
      // The cuisine wheel has two entries, and specType % 2 keeps the position in range: 0 and 1
      // map to themselves, and 2 would map to 0.
      if (productType == GOODS_TYPE_CUISINE) {
        attributeWheelView.setCurrentItem(specType % 2);
      } else {
        attributeWheelView.setCurrentItem(specType);
      }
    } else if (id == R.id.category_product_ly) {
      CategoryListActivity.launchForResult(this, REQUEST_PICK_CATEGORY,
          categoryTv.getText().toString());
    } else if (id == R.id.unit_product_ly) {
      UnitListActivity.startForResult(this, REQUEST_PICK_UNIT,
          unitTv.getText().toString());
    } else if (id == R.id.take_photo_bt) {
      // The three popup buttons share this listener; each dismisses the popup before calling the
      // photo presenter.
      if (photoPopup != null && photoPopup.isShowing()) {
        photoPopup.dismiss();
      }
      if (photoPresenter != null) {
        photoPresenter.capturePhoto();
      }
    } else if (id == R.id.pick_photo_bt) {
      if (photoPopup != null && photoPopup.isShowing()) {
        photoPopup.dismiss();
      }
      if (photoPresenter != null) {
        photoPresenter.pickPhoto();
      }
    } else if (id == R.id.choose_photo_cancel_bt) {
      if (photoPopup != null && photoPopup.isShowing()) {
        photoPopup.dismiss();
      }
    } else if (id == R.id.sku_name_ly) {
      // A product without a SKU uuid gets one before the SKU screen opens, and values are loaded
      // for it so later callbacks use that same uuid.
      if (TextUtils.isEmpty(product.getSkuUUID())) {
        product.setSkuUUID(BusinessUtils.generateUUID());
        skuPresenter.loadProductSku(product.getSkuUUID());
      }
      ProductSkuActivity.startForResult(this, REQUEST_PRODUCT_SKU, product, (ArrayList<SKUValue>) skuValues);
    } else if (id == R.id.scan_bar_code_no_sku_ib) {
      ScanQRCodeActivity.startForResult(this, REQUEST_SCAN_QR_CODE);
    } else if (id == R.id.main_assist_unit_info_ly) {
      if(!warnIfNoMainUnit()) {
        MainAssistUnitActivity.startForResult(this, REQUEST_MAIN_ASSIST_UNIT, product, productUuid);
      }
    } else if (id == R.id.price_sku_ly) {
      if(!warnIfNoSpec()) {
        // A new HashMap with the same groups is passed, so the lists inside are the same objects
        // as in skuValueMap.
        HashMap<String, List<SKUValue>> skuValueMapCopy = new HashMap<String, List<SKUValue>>(skuValueMap);
        SellPriceBarcodeActivity.startForSellPrice(this, REQUEST_SKU_SELL_PRICE_BARCODE, product, skuValueMapCopy);
      }
    } else if (id == R.id.price_main_assist_ly) {
      if(!warnIfNoMainUnit() && !warnIfNoAuxUnit()) {
        SellPriceBarcodeActivity.startForSellPrice(this, REQUEST_MAIN_ASSIST_SELL_PRICE_BARCODE, product);
      }
    } else if (id == R.id.bar_code_main_assist_ly) {
      if(!warnIfNoMainUnit() && !warnIfNoAuxUnit()) {
        SellPriceBarcodeActivity.startForBarCode(this, REQUEST_MAIN_ASSIST_BAR_CODE, product);
      }
    } else if (id == R.id.bar_code_sku_ly) {
        if(!warnIfNoSpec()){
            HashMap<String, List<SKUValue>> skuValueMapCopy = new HashMap<String, List<SKUValue>>(skuValueMap);
          SellPriceBarcodeActivity.startForBarCode(this, REQUEST_SKU_BAR_CODE, product, skuValueMapCopy);
        }
    } else if (id == R.id.begin_inventory_sku_ly) {
        if(!warnIfNoSpec()){
            HashMap<String, List<SKUValue>> skuValueMapCopy = new HashMap<String, List<SKUValue>>(skuValueMap);
            ArrayList<BeginningInventoryInfo> inventoryInfosCopy =
                    new ArrayList<BeginningInventoryInfo>(beginningInventoryInfos);
            // Both branches pass isEditMode on, telling the inventory screen whether the product
            // already exists.
            if (isEditMode) {
                BeginInventoryActivity.startForResult(this, REQUEST_SKU_BEGIN_INVENTORY, skuValueMapCopy, inventoryInfosCopy, true);
            } else {
                BeginInventoryActivity.startForResult(this, REQUEST_SKU_BEGIN_INVENTORY, skuValueMapCopy, inventoryInfosCopy, false);
            }
        }
    } else if (id == R.id.begin_inventory_main_assist_ly) {
      if(!warnIfNoMainUnit() && !warnIfNoAuxUnit()) {
        ArrayList<BeginningInventoryInfo> inventoryInfosCopy = new ArrayList<>(beginningInventoryInfos);
        if (isEditMode) {
          BeginInventoryActivity.startForResult(this, REQUEST_MAIN_ASSIST_BEGIN_INVENTORY, product, inventoryInfosCopy, true);
        } else {
          BeginInventoryActivity.startForResult(this, REQUEST_MAIN_ASSIST_BEGIN_INVENTORY, product, inventoryInfosCopy, false);
        }
      }
    } else if (id == R.id.begin_inventory_no_sku_ly) {
        // The no-spec inventory row has no prerequisite check, unlike the other two modes.
        ArrayList<BeginningInventoryInfo> inventoryInfosCopy = new ArrayList<>(beginningInventoryInfos);
        if (isEditMode) {
          BeginInventoryActivity.startForResult(this, REQUEST_NO_SKU_BEGIN_INVENTORY, inventoryInfosCopy, true);
        } else {
          BeginInventoryActivity.startForResult(this, REQUEST_NO_SKU_BEGIN_INVENTORY, inventoryInfosCopy, false);
        }
    } else if (id == R.id.special_cuisine_ly) {
      CuisinePropertyActivity
          .startForResult(this, ((Cuisine) product).cuisineProperty, REQUEST_CUISINE_PROPERTY);
    } else if (id == R.id.info_cuisine_ly) {
      // A multi-spec cuisine needs at least one item before the cook info screen can open.
      if (!((Cuisine) product).isSKUHidden && ((Cuisine) product).productItems.length == 0) {
        ToastUtils.show(mContext, "请先对多规格菜品选择规格");
      } else {
        TakeoutInfoActivity.startForResult(this, (Cuisine) product, REQUEST_COOK_INFO);
      }
    } else if (id == R.id.material_entry_ly && validateInput()) {
      product.name = nameEt.getText().toString();
      ProductBomActivity.startForResult(this, REQUEST_PRODUCT_BOM, product, bomList);
    }
  }

  /**
   * Returns true with a toast when the product has no items, which in main/assist mode means no
   * assist unit has been added yet.
   */
  private boolean warnIfNoAuxUnit() {
    boolean isWarn = false;
    if (product.productItems == null || product.productItems.length == 0) {
      ToastUtils.show(mContext, "请先选择辅单位");
      isWarn = true;
    }
    return isWarn;
  }

  /**
   * Returns true with a toast when product.unit is empty; the unit picker or the loaded product
   * fills it.
   */
  private boolean warnIfNoMainUnit() {
    boolean isWarn = false;
    if (TextUtils.isEmpty(product.unit)) {
      ToastUtils.show(mContext, "请先选择主单位");
      isWarn = true;
    }
    return isWarn;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_finished, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Checks the name, category and unit text in that order and stops at the first failure with its
   * toast. Each mode then has its own price rule. No spec needs the price field only when it is
   * shown. Multi spec needs SKU groups and, when its price row is shown, either a nonzero uniform
   * price or a nonzero price on every item. Main/assist needs an item and, when its price row is
   * shown, a nonzero uniform price.
   */
  private boolean validateInput() {
    boolean isInputValid = false;
    String category = categoryTv.getText().toString();
    String name = nameEt.getText().toString();
    String unit = unitTv.getText().toString();
    if (TextUtils.isEmpty(name)) {
      ToastUtils.show(mContext, "请输入" + productTypeName + "名称");
    } else if (TextUtils.isEmpty(category)) {
      ToastUtils.show(mContext, "请选择" + productTypeName + "类型");
    } else if (TextUtils.isEmpty(unit)) {
      ToastUtils.show(mContext, "请选择" + productTypeName + "单位");
    } else if (specType == SPEC_TYPE_NO_SKU) {
      // isShown is false while the sell price row is hidden, as it is for material not marked for
      // sale, so an empty price passes in that case.
      if (TextUtils.isEmpty(noSkuPriceEt.getText().toString().trim()) && noSkuPriceEt.isShown()
          ) {
        ToastUtils.show(mContext, "请输入出售价");
      } else {
        isInputValid = true;
      }
    } else {
      if (SPEC_TYPE_MULTI_SKU == specType) {
        if (!warnIfNoSpec()) {
          // A uniform price of 0 with items priced 5 and 0 fails, and with items priced 5 and 7 it
          // passes. A uniform price of 8 passes whatever the items hold.
          if (product.sellPrice == 0 && skuPriceLayout.isShown()) {
            if (product.productItems == null || product.productItems.length == 0) {
              ToastUtils.show(mContext, "请输入统一售价或所有单品售价");
            } else {
              boolean isMissingPrice = false;
              for (ProductItem item : product.productItems) {
                if (item.itemPrice == 0) {
                  isMissingPrice = true;
                  break;
                }
              }
              if (isMissingPrice) {
                ToastUtils.show(mContext, "请输入统一售价或所有单品售价");
              } else {
                isInputValid = true;
              }
            }
          } else {
            isInputValid = true;
          }
        }
      } else {
        if (!warnIfNoAuxUnit()) {
          if (product.sellPrice == 0 && mainAssistPriceLayout.isShown()) {
            ToastUtils.show(mContext, "请在售价一栏中输入主单位的售价");
          } else {
            isInputValid = true;
          }
        }
      }
    }
    return isInputValid;
  }

  /**
   * Shows the entered marker when the uniform price or any item price is nonzero. A uniform price
   * of 0 with all-zero or null items clears the hint.
   */
  private void showSellPriceState(TextView hint, ProductItem[] productItems) {
    boolean isHasPrice = false;
    if (productItems != null) {
      for (ProductItem productItem : productItems) {
        if (productItem.itemPrice != 0) {
          isHasPrice = true;
          break;
        }
      }
    }
    if (product.sellPrice == 0 && !isHasPrice) {
      hint.setText("");
    } else {
      hint.setText("已录入");
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isHandled = true;
    if (item.getItemId() == R.id.menu_item_finished) {
      if (validateInput()) {
        if (specType == SPEC_TYPE_NO_SKU) {
          // MoneyFormatter normalises the typed text before parsing. If parsing throws, sellPrice
          // keeps its previous value and the save still goes ahead.
          String price = MoneyFormatter.toNumberString(noSkuPriceEt.getText().toString());
          product.productBarCode = noSkuBarCodeEt.getText().toString().trim();
          try {
            product.sellPrice = Double.parseDouble(price);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // Items without an owner are tied to this product through product.uuid, falling back to
        // productUuid when that is empty.
        if (product.productItems != null) {
          for (ProductItem productItem : product.productItems) {
            if (TextUtils.isEmpty(productItem.goodsUUID)) {
              if (!TextUtils.isEmpty(product.uuid)) {
                productItem.goodsUUID = product.uuid;
              } else {
                productItem.goodsUUID = productUuid;
              }
            }
          }
        }

        // An existing first image whose name starts with "product_" is replaced by its file in the
        // photo cache directory, so SaveProductTask sees slot 0 as a File and uploads it. Without
        // a cache directory the method returns and nothing is saved.
        if (imageMap.get(0) instanceof String) {
          String imageName = product.getImageName();
          if (imageName.startsWith("product_")) {
            File cacheDir = FileUtils.getPhotoCacheDir(mContext);
            if (cacheDir == null) {
              return isHandled;
            }
            File file = new File(cacheDir, imageName);
            imageMap.put(0, file);
          }
        }

        // A new task starts only when none is running. A finished AsyncTask cannot run again, so
        // each save gets a fresh instance.
        if (saveTask == null || saveTask.getStatus() != AsyncTask.Status.RUNNING) {
          saveTask = new SaveProductTask();
          saveTask.execute();
        }
      }
    } else {
      isHandled = super.onOptionsItemSelected(item);
    }

    return isHandled;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    photoPresenter.onCreate(savedInstanceState);

    rootView = View.inflate(mContext, R.layout.activity_edit_product, null);
    setContentView(rootView);
    findWidget();
    initWidget();
    setListener();
  }

  @Override
  protected void setListener() {
    super.setListener();
    categoryLayout.setOnClickListener(this);
    unitLayout.setOnClickListener(this);
    attributeLayout.setOnClickListener(this);
    scanBarCodeButton.setOnClickListener(this);
    skuNameLayout.setOnClickListener(this);
    mainAssistUnitInfoLayout.setOnClickListener(this);
    mainAssistPriceLayout.setOnClickListener(this);
    skuPriceLayout.setOnClickListener(this);
    mainAssistBarCodeLayout.setOnClickListener(this);
    skuBarCodeLayout.setOnClickListener(this);
    mainAssistBeginInventoryLayout.setOnClickListener(this);
    skuBeginInventoryLayout.setOnClickListener(this);
    noSkuBeginInventoryLayout.setOnClickListener(this);
    specialCuisineLayout.setOnClickListener(this);
    cuisineInfoLayout.setOnClickListener(this);
    materialEntryLayout.setOnClickListener(this);

    attributeWheelView.setOnCompleteClickedListener(new WheelSelectView.OnCompleteClickedListener() {
      @Override
      public void onCompleteClicked(int wheelItemIndex, String wheelItemText) {
        // Choosing the current mode again does nothing; any other index goes to changeSpecType for
        // confirmation.
        if (wheelItemIndex != specType) {
          changeSpecType(wheelItemIndex, wheelItemText);
        }
      }
    });
    sellMaterialCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggling for-sale reruns updateSpecLayout, so the active mode's price row appears or
        // disappears at once.
        updateSpecLayout();
      }
    });
  }

  /**
   * Sets specType from the product flags, with isMultiUnitEnable taking precedence over
   * isSKUHidden. It shows only that mode's panel and clears the text of the other modes' fields so
   * stale values from an earlier mode are not shown.
   */
  private void updateSpecLayout() {
    if (product.isMultiUnitEnable) {
      specType = SPEC_TYPE_MAIN_ASSIST_UNIT;
      attributeNameTv.setText("主辅单位");
      mainAssistUnitLayout.setVisibility(View.VISIBLE);
      skuInfoLayout.setVisibility(View.GONE);
      noSkuInfoLayout.setVisibility(View.GONE);
      // The price row shows for cuisine, or for material marked for sale.
      if (productType == GOODS_TYPE_CUISINE || (sellMaterialCb.isChecked() && productType == GOODS_TYPE_MATERIAL)) {
        mainAssistPriceLayout.setVisibility(View.VISIBLE);
      } else {
        mainAssistPriceLayout.setVisibility(View.GONE);
      }
      // The no-spec price and barcode fields are emptied here, so their typed values are gone
      // after leaving that mode.
      noSkuPriceEt.setText("");
      noSkuBarCodeEt.setText("");
      noSkuBeginInventoryTv.setText("");
      skuNameTv.setText("");
      skuPriceTv.setText("");
      skuBarCodeTv.setText("");
      skuBeginInventoryTv.setText("");
    } else if (product.isSKUHidden) {
      specType = SPEC_TYPE_NO_SKU;
      attributeNameTv.setText("无规格");
      mainAssistUnitLayout.setVisibility(View.GONE);
      skuInfoLayout.setVisibility(View.GONE);
      noSkuInfoLayout.setVisibility(View.VISIBLE);
      if (productType == GOODS_TYPE_CUISINE || (sellMaterialCb.isChecked() && productType == GOODS_TYPE_MATERIAL)) {
        sellPriceLayout.setVisibility(View.VISIBLE);
        sellPriceView.setVisibility(View.VISIBLE);
      } else {
        sellPriceLayout.setVisibility(View.GONE);
        sellPriceView.setVisibility(View.GONE);
      }
      skuNameTv.setText("");
      skuPriceTv.setText("");
      skuBarCodeTv.setText("");
      skuBeginInventoryTv.setText("");

      mainAssistUnitNameTv.setText("");
      mainAssistPriceTv.setText("");
      mainAssistBarCodeTv.setText("");
      mainAssistBeginInventoryTv.setText("");
    } else {
      specType = SPEC_TYPE_MULTI_SKU;
      attributeNameTv.setText("多规格");
      mainAssistUnitLayout.setVisibility(View.GONE);
      skuInfoLayout.setVisibility(View.VISIBLE);
      noSkuInfoLayout.setVisibility(View.GONE);
      if (productType == GOODS_TYPE_CUISINE || (sellMaterialCb.isChecked() && productType == GOODS_TYPE_MATERIAL)) {
        skuPriceLayout.setVisibility(View.VISIBLE);
      } else {
        skuPriceLayout.setVisibility(View.GONE);
      }
      noSkuPriceEt.setText("");
      noSkuBarCodeEt.setText("");
      noSkuBeginInventoryTv.setText("");
      mainAssistUnitNameTv.setText("");
      mainAssistPriceTv.setText("");
      mainAssistBarCodeTv.setText("");
      mainAssistBeginInventoryTv.setText("");
    }
  }


  /**
   * Builds a bottom popup whose take, pick and cancel buttons are routed to onClick. The window is
   * dimmed to half alpha while the popup shows and returns to full alpha when it is dismissed.
   */
  private void showPhotoPopup() {
    View contentView = View.inflate(mContext, R.layout.dialog_choose_photo, null);
    Button takePhotoBt = (Button) contentView.findViewById(R.id.take_photo_bt);
    Button pickPhotoBt = (Button) contentView.findViewById(R.id.pick_photo_bt);
    Button chooseCancelBt = (Button) contentView.findViewById(R.id.choose_photo_cancel_bt);

    takePhotoBt.setOnClickListener(this);
    pickPhotoBt.setOnClickListener(this);
    chooseCancelBt.setOnClickListener(this);

    photoPopup = new PopupWindow(mContext);
    photoPopup.setContentView(contentView);
    photoPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
    photoPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    photoPopup.setFocusable(true);
    photoPopup.setAnimationStyle(R.style.choose_photo_style);

    ColorDrawable dw = new ColorDrawable(0x33112233);
    photoPopup.setBackgroundDrawable(dw);

    WindowManager.LayoutParams lp = getWindow().getAttributes();
    lp.alpha = 0.5f;
    getWindow().setAttributes(lp);

    contentView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        int top = contentView.getTop();
        // A touch released above the content's top edge dismisses the popup; returning false lets
        // the touch still reach the buttons.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP && motionEvent.getY() < top) {
          photoPopup.dismiss();
        }
        return false;
      }
    });

    photoPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1.0f;
        getWindow().setAttributes(lp);
      }
    });

    photoPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
  }

  /**
   * Requests camera first and storage second, one at a time. onRequestPermissionsResult calls back
   * here after each grant, so the popup opens only once both are granted.
   */
  private void checkPermissionsAndPick() {
    if (ActivityCompat.checkSelfPermission(mContext,
        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
          REQUEST_CAMERA_PERMISSION);
    } else if (ActivityCompat.checkSelfPermission(mContext,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
          , REQUEST_STORAGE_PERMISSION);
    } else {
      showPhotoPopup();
    }
  }

  @Override
  public void onPhotoClick(int position) {
    KeyboardUtils.hideSoftInput(mContext, rootView);
    pendingImageIndex = position;
    checkPermissionsAndPick();
  }

  @Override
  public void onPhotoCut(File srcImage) {
    imageMap.put(pendingImageIndex, srcImage);
    FileUtils.compressImage(srcImage.getAbsolutePath(), screenWidth, 200 * 1024L, srcImage);
    photoAdapter.setPhoto(pendingImageIndex, srcImage);
    photoRecyclerView.smoothScrollToPosition(pendingImageIndex);
  }

  /**
   * onPreExecute runs on the main thread, copying the form into the product and counting File
   * slots. doInBackground uploads those files, waits for every callback, then writes the product
   * and any BOM rows. onPostExecute reports the outcome and closes the screen on success.
   */
  private class SaveProductTask extends AsyncTask<Void, Void, Boolean> {

    private Dialog progressDialog = null;

    /**
     * Uploads still outstanding. onPreExecute raises it once per File slot; each upload callback
     * lowers it, and so does a slot for which no upload agent is available.
     */
    private int pendingUploadCount = 0;
    /**
     * Row count kept for the failure toast when an update does not touch exactly one row. It
     * starts at 1, which selects the generic failure message.
     */
    private int saveErrorCode = 1;
    // 有图片上传失败时不保存
    private boolean uploadFailed = false;

    /**
     * Maps a slot index to the product's image name field; indexes outside 0 to 4 give null.
     */
    private String getImageNameAt(int index) {
      if (index == 0) {
        return product.getImageName();
      } else if (index == 1) {
        return product.imageName2;
      } else if (index == 2) {
        return product.imageName3;
      } else if (index == 3) {
        return product.imageName4;
      } else if (index == 4) {
        return product.imageName5;
      }
      return null;
    }

    /**
     * Writes an uploaded key into the image field for that slot; other indexes are ignored.
     */
    private void setImageNameAt(int index, String name) {
      if (index == 0) {
        product.imageName = name;
      } else if (index == 1) {
        product.imageName2 = name;
      } else if (index == 2) {
        product.imageName3 = name;
      } else if (index == 3) {
        product.imageName4 = name;
      } else if (index == 4) {
        product.imageName5 = name;
      }
    }

    @Override
    protected Boolean doInBackground(Void... params) {

      // Each File slot is uploaded under the slot's current name. The callback stores the returned
      // key as the new name and records a failure. imageIndex is final because the callback
      // captures it.
      for (int index = 0; index < imageMap.size(); index++) {
        Object imageSource = imageMap.get(index);
        if (imageSource instanceof File) {
          final int imageIndex = index;
          String name = getImageNameAt(imageIndex);
          UploadAgent agent = UploadAgent.getInstance(mContext);

          if (agent != null) {
            agent.upload(name, (File) imageSource, new UploadCallback() {
              @Override
              public boolean onUploadFinished(boolean succeed, String key) {
                setImageNameAt(imageIndex, key);
                if (!succeed) {
                  uploadFailed = true;
                }
                pendingUploadCount--;
                return succeed;
              }
            });
          } else {
            pendingUploadCount--;
          }
        }
      }

      // Polls once a second until every callback has lowered the counter. An interrupt is printed
      // and the wait continues.
      while (pendingUploadCount > 0) {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      // Returning here skips both writes, and onPostExecute shows the generic message because
      // saveErrorCode is still 1.
      if (uploadFailed) {
        return false;
      }

      Uri uri;
      // only a newly created product has a generated uuid, so it is inserted instead of updated
      boolean isInsertData = !TextUtils.isEmpty(productUuid);
      ContentResolver resolver = getContentResolver();
      Uri resultUri = null;
      int count = 0;
      ContentValues values;
      // Cuisine and material use different content URIs and different CuisineValues converters;
      // only material sends the opening inventory list.
      if (productType == GOODS_TYPE_CUISINE) {
        uri = ManifestNotifier.Products.cuisineUri(getPackageName());
        values = CuisineValues.fromCuisine((Cuisine) product);
      } else {
        uri = ManifestNotifier.Products.productUri(getPackageName());
        values = CuisineValues.fromProduct(product, beginningInventoryInfos);
      }

      // The update passes no selection. Success requires exactly one affected row, and any other
      // count is stored for onPostExecute.
      if (isInsertData) {
        resultUri = resolver.insert(uri, values);
      } else {
        count = resolver.update(uri, values, null, null);
        if (count != 1) {
          saveErrorCode = count;
        }
      }

      // BOM rows are inserted only after the product write succeeded, and only when the list has
      // entries.
      if ((resultUri != null || count == 1) && bomList != null && bomList.size() > 0) {
        Uri bomUri = ManifestNotifier.Goods.getBomUri(mContext.getPackageName());
        ContentValues bomValues = CuisineValues.fromBomList(bomList);
        resolver.insert(bomUri, bomValues);
      }

      return resultUri != null || count == 1;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      String categoryName = categoryTv.getText().toString();
      String productName = nameEt.getText().toString();
      String productUnit = unitTv.getText().toString();
      String merchantCode = merchantCodeEt.getText().toString();
      String memo = remarkEt.getText().toString();
      boolean goodsHidden = !statusCb.isChecked();

      product.setType(categoryName);
      product.setName(productName);
      product.setUnit(productUnit);
      product.setProductMerchantCode(merchantCode);
      product.setMemo(memo);
      product.setIsGoodsHidden(goodsHidden);
      product.setForSale(sellMaterialCb.isChecked());

      for (Object value : imageMap.values()) {
        if (value instanceof File) {
          pendingUploadCount++;
        }
      }

      if (pendingUploadCount > 0) {
        progressDialog = LoadingDialogs.show(mContext, "正在上传" + productTypeName + "图片");
      } else {
        progressDialog = LoadingDialogs.show(mContext, "正在保存..");
      }
    }

    @Override
    protected void onPostExecute(Boolean success) {
      super.onPostExecute(success);
      if (progressDialog != null) {
        progressDialog.dismiss();
        progressDialog = null;
      }

      if (success) {
        ToastUtils.show(mContext, "保存成功");
        finish();
      } else {
        if (saveErrorCode == -17) {
          ToastUtils.show(mContext, "保存失败,原料已被菜品使用");
        } else {
          ToastUtils.show(mContext, "保存失败");
        }
      }
    }
  }

  @Override
  public void onDeleteResult(boolean isDeleteSuccessful) {

  }

  @Override
  public void showError(String errorMessage) {
    ToastUtils.show(mContext, errorMessage);
  }

  @Override
  public void onPhotoCaptured(File file) {
    if (photoPresenter != null) {
      photoPresenter.cutPhoto(file, screenWidth);
    }
  }

  @Override
  public void onPhotoPicked(File file) {
    if (photoPresenter != null) {
      photoPresenter.cutPhoto(file, screenWidth);
    }
  }

  @Override
  public void onOperationResult(Boolean result) {

  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    photoPresenter.onSaveInstanceState(outState);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (REQUEST_CAMERA_PERMISSION == requestCode) {
      if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        ToastUtils.show(mContext, "请您授权允许掌柜宝使用相机");
      } else {
        checkPermissionsAndPick();
      }
    } else if (REQUEST_STORAGE_PERMISSION == requestCode) {
      if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        ToastUtils.show(mContext, "请您在应用管理或权限管理中授权读写外部存储空间的权限");
      } else {
        checkPermissionsAndPick();
      }
    } else {
      photoPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onPermissionGranted(String[] permissions) {
    super.onPermissionGranted(permissions);

  }
}
