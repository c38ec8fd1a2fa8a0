/*
 * Edits one printer's name, paper size and template set, then hands the PrinterInfo to
 * printerPresenter and closes. start passes either an existing printer or a QR code, and onCreate
 * builds a default type-4 printer from the code when no printer came in. initWidget turns the
 * stored template types into checkboxes tagged with their ids, and save reads those tags back into
 * info.templates.
 */
package com.melvaren.app.ui.devices;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.bean.TemplateBean;
import com.melvaren.app.presenter.printer.IPrinterPresenter;
import com.melvaren.app.ui.res.R;
import com.melvaren.app.view.printer.PrinterView;
import com.melvaren.lib.modcore.model.PrinterInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印机设置: 名称、纸张和打印的模板. 扫码绑定时没有已绑定的打印机则新建一台(以二维码为标识).
 */
public class PrinterSettingActivity extends BaseActivity implements PrinterView {

    private static final String[] TEMPLATE_NAMES = {"前台小票", "厨打小票", "外卖", "零售小票", "标签"};

    private EditText nameEt;
    private RadioGroup paperRg;
    private LinearLayout templatesLy;
    private Button saveBtn;

    /**
     * Either the printer passed in the intent or the one built in onCreate; save writes into this
     * same object.
     */
    private PrinterInfo info;

    private final List<CheckBox> templateBoxes = new ArrayList<>();

    protected IPrinterPresenter printerPresenter;

    public static void start(Context context, String qrCode, PrinterInfo info) {
        Intent intent = new Intent(context, PrinterSettingActivity.class);
        intent.putExtra("extra.qrCode", qrCode);
        intent.putExtra("extra.printer", info);
        context.startActivity(intent);
    }

    @Override
    protected String getPageId() {
        return "打印机设置";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_setting);
        info = (PrinterInfo) getIntent().getSerializableExtra("extra.printer");
        if (info == null) {
            info = new PrinterInfo();
            info.printerType = 4;
            info.status = 3;
            // The QR code becomes the mac key, and status 3 is what PrinterListAdapter shows as
            // 已绑定.
            info.mac = getIntent().getStringExtra("extra.qrCode");
            info.name = "云打印机";
            info.paperSize = 2;
        }
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        nameEt = findViewById(R.id.printer_setting_name_et);
        paperRg = findViewById(R.id.printer_setting_paper_rg);
        templatesLy = findViewById(R.id.printer_setting_templates_ly);
        saveBtn = findViewById(R.id.printer_setting_save_btn);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("打印机设置");
        nameEt.setText(info.name);
        // Paper size 1 selects the 58 mm button and 3 the label button. Any other value, including
        // 0 or 2, selects the 80 mm button.
        paperRg.check(info.paperSize == 1 ? R.id.printer_setting_paper_58_rb
                : info.paperSize == 3 ? R.id.printer_setting_paper_label_rb : R.id.printer_setting_paper_80_rb);

        List<TemplateBean> types = AppPreferences.getPrinterTemplateTypes();
        // With no stored types, five defaults get ids 0 to 4 in TEMPLATE_NAMES order. They are
        // added only to the returned list; nothing here writes them back.
        if (types.isEmpty()) {
            for (int i = 0; i < TEMPLATE_NAMES.length; i++) {
                TemplateBean type = new TemplateBean();
                type.id = i;
                type.name = TEMPLATE_NAMES[i];
                types.add(type);
            }
        }
        for (TemplateBean type : types) {
            CheckBox box = new CheckBox(mContext);
            box.setText(type.name);
            // The tag holds the template id, which save reads back with an Integer cast.
            box.setTag(type.id);
            // A box is checked when its id appears anywhere in info.templates. An id with no
            // matching type gets no box and is dropped on save.
            for (int id : info.templates) {
                if (id == type.id) {
                    box.setChecked(true);
                }
            }
            templatesLy.addView(box);
            templateBoxes.add(box);
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        saveBtn.setOnClickListener(v -> save());
    }

    private void save() {
        String name = nameEt.getText().toString().trim();
        // A blank name keeps the existing one instead of saving an empty name.
        if (!name.isEmpty()) {
            info.name = name;
        }
        int checked = paperRg.getCheckedRadioButtonId();
        // This is the inverse of the mapping in initWidget. With no button checked,
        // getCheckedRadioButtonId returns -1 and the size becomes 2.
        info.paperSize = checked == R.id.printer_setting_paper_58_rb ? 1
                : checked == R.id.printer_setting_paper_label_rb ? 3 : 2;

        List<Integer> templates = new ArrayList<>();
        // Ids are collected in checkbox order, so info.templates follows the order of the type
        // list, not the order the boxes were ticked.
        for (CheckBox box : templateBoxes) {
            if (box.isChecked()) {
                templates.add((Integer) box.getTag());
            }
        }
        info.templates = new int[templates.size()];
        for (int i = 0; i < info.templates.length; i++) {
            info.templates[i] = templates.get(i);
        }
        printerPresenter.savePrinter(info);
        finish();
    }
}
