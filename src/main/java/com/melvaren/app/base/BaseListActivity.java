/*
 * List activity showing one line of text per row. onCreate sets a fixed list layout, finds the
 * title bar, attaches an ArrayAdapter, then calls initWidget and setListener; refresh runs on
 * every onResume, replacing the adapter contents with loadRows and showing the empty text when
 * there are no rows.
 */
package com.melvaren.app.base;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvaren.app.catering.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：一列文字的列表页面; 每次回到页面时由loadRows重读
 */
public abstract class BaseListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    protected ListView listView;
    protected ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before findWidget and before initWidget, so subclasses can find
        // title bar views there.
        setContentView(R.layout.activity_simple_list);
        findWidget();
        listView = findViewById(R.id.simple_list_lv);
        adapter = new ArrayAdapter<>(this, getRowLayout(), new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        initWidget();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means data changed on another screen shows up on return.
        refresh();
    }

    /**
     * 重读列表
     */
    protected void refresh() {
        List<String> rows = loadRows();
        adapter.clear();
        adapter.addAll(rows);
        // The empty text is shown only when loadRows returned no rows.
        findViewById(R.id.simple_list_empty_tv).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    protected int getRowLayout() {
        return android.R.layout.simple_list_item_1;
    }

    protected abstract List<String> loadRows();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
