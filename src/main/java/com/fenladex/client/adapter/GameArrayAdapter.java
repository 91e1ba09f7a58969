/*
 * Backs a list of OptionItem entries with a filter that matches the query as a case-insensitive
 * substring of each label. originalList keeps the full data, while the ArrayAdapter's own list
 * holds only what the last filter pass published. updateData replaces both lists. Filtering always
 * scans originalList, so a narrow result never limits the next pass.
 */
package com.fenladex.client.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.fenladex.client.bean.OptionItem;

import java.util.ArrayList;
import java.util.List;

public class GameArrayAdapter extends ArrayAdapter<OptionItem> {
    private final List<OptionItem> originalList;

    public GameArrayAdapter(Context context, int resource, List<OptionItem> objects) {
        super(context, resource, objects);
        // A copy is kept because ArrayAdapter works on the passed list itself, and clear() in
        // publishResults would otherwise empty the source data too.
        originalList = new ArrayList<>(objects);
    }

    // 数据更新方法
    public void updateData(List<OptionItem> newList) {
        // Both lists are reset so later filter passes search the new data and not the old.
        originalList.clear();
        originalList.addAll(newList);

        // 更新当前显示数据
        clear();
        addAll(newList);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A new list each pass, since an earlier pass's results may still be published.
                List<OptionItem> filteredList = new ArrayList<>();

                // A null or empty query keeps every item.
                if (constraint == null || constraint.length() == 0) {
                    filteredList.addAll(originalList);
                } else {
                    // Example: the query " Ab" becomes "ab" and matches labels such as "LAB" or
                    // "Abc".
                    String pattern = constraint.toString().toLowerCase().trim();

                    for (OptionItem item : originalList) {
                        // 核心过滤逻辑：显示名称包含输入内容
                        if (item.getLabel().toLowerCase().contains(pattern)) {
                            filteredList.add(item);
                        }
                    }
                }

                results.values = filteredList;
                results.count = filteredList.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                clear();
                // With no matches the adapter stays empty and sends notifyDataSetInvalidated
                // instead of notifyDataSetChanged.
                if (results != null && results.count > 0) {
                    addAll((List<OptionItem>) results.values);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            // 控制选中后显示的文本
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Returns the label instead of the object's toString, so a chosen item appears as
                // its display name.
                if (resultValue instanceof OptionItem) {
                    return ((OptionItem) resultValue).getLabel();
                }
                return super.convertResultToString(resultValue);
            }
        };
    }
}
