package com.melvaren.app.ui.manifest.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.comparator.ManifestComparator;
import com.melvaren.app.util.DateFormats;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.Manifest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 单据列表适配器父类
 */
public abstract class ManifestListAdapter extends BaseAdapter {

    // 分组模式：1 按天分组，-1 不分组，其他按月分组
    private int groupMode = 0;

    /**
     * Each entry is either a String (a date section title) or a Manifest (a row). getItemViewType
     * depends on there being only these two kinds.
     */
    private List<Object> rows = new ArrayList<>();

    public List<Object> getRows() {
        return rows;
    }

    /**
     * Does nothing if the position is out of range or the object is neither a String nor a
     * Manifest, so rows keeps only those two kinds.
     */
    public void setRow(int position, Object object) {
        if (position >= 0 && position < rows.size() && (object instanceof String || object instanceof Manifest)){
            rows.set(position, object);
        }
    }

    public void setManifests(List<Manifest> manifests){
        this.rows = buildRows(manifests);
    }

    protected abstract View getManifestView(int position, View convertView, ViewGroup parent);
    protected abstract View getSectionView(int position, View convertView, ViewGroup parent);

    /**
     * Sorts the caller's list in place and leaves out types 2 and 3. A title is added whenever the
     * group key differs from the last kept manifest's key. So titles are right only if the
     * comparator keeps each day or month together. lastGroupKey starts at -1, which is below any
     * key, so the first kept manifest always gets a title.
     */
    private List<Object> buildRows(List<Manifest> manifests){
        List<Object> result = new ArrayList<>();
        if (manifests == null || manifests.isEmpty()) return result;

        // 排序
        Collections.sort(manifests, new ManifestComparator());

        // 跳过类型为 2、3 的单据，不分组模式不插入日期标题
        int lastGroupKey = -1, groupKey;
        Calendar calendar = Calendar.getInstance();
        for (Manifest manifest : manifests) {
            int manifestType = manifest.getType();
            if (manifestType == 2
                    || manifestType == 3) {
                continue;
            }
            if (groupMode != -1) {
                // Seconds become milliseconds. The long literal keeps the product in long.
                calendar.setTimeInMillis(manifest.getDateInSecond() * 1000L);
                groupKey = calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH);

                if (groupMode == 1) {
                    // The day key packs the year and zero-based month with the day. For example,
                    // 6 March 2024 gives 6 + 202402 * 100 = 20240206.
                    groupKey = calendar.get(Calendar.DAY_OF_MONTH) + groupKey * 100;
                    if (groupKey != lastGroupKey) {
                        result.add(DateFormats.format((int) manifest.getDateInSecond(), "MM月dd日"));
                        lastGroupKey = groupKey;
                    }
                } else {
                    if (groupKey != lastGroupKey) {
                        result.add(DateFormats.format((int) manifest.getDateInSecond(), "yyyy年MM月"));
                        lastGroupKey = groupKey;
                    }
                }
            }
            result.add(manifest);

        }

        return result;
    }

    /**
     * 设置单据显示
     *
     * @param groupMode 分组模式：1 按天分组，-1 不分组，其他按月分组
     */
    public void setGroupMode(int groupMode) {
        // Rows are rebuilt from the current manifests, so old titles are dropped and made again in
        // the new mode. The call goes through the overridable setManifests, so a subclass refresh
        // still runs.
        this.groupMode = groupMode;
        List<Manifest> manifestList = new ArrayList<>();
        for (Object object : rows) {
            if (object instanceof Manifest) {
                manifestList.add((Manifest) object);
            }
        }

        setManifests(manifestList);
    }

    /**
     * 是否按日分组
     *
     * @return true 按天分组
     */
    public boolean isGroupedByDay(){
        return groupMode == 1;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever rows are rebuilt.
        return position;
    }

    /**
     * 获取列表项视图类型
     *
     * @param position 当前位置
     * @return 0 日期标题项
     * 1 具体单据信息列表项
     */
    @Override
    public int getItemViewType(int position) {
        Object object = getItem(position);
        // The result must stay below getViewTypeCount() (2), so ListView hands each view type only
        // its own recycled views.
        return object instanceof String ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int listViewItemType = getItemViewType(position);
        if(listViewItemType == 0){
            view = getSectionView(position, convertView, parent);
        }else if(listViewItemType == 1){
            view = getManifestView(position, convertView, parent);
        }
        return view;
    }
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    static class DateTitleHolder{
        TextView dateText;
    }
    static class ManifestHolder{
        ImageView icon;
        TextView count;
        ImageView typeView;
        TextView title;
        TextView product;
        TextView table;
        TextView operator;
        MoneyTextView money;
        TextView time;
        TextView remark;
    }
}
