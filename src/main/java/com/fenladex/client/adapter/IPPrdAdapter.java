/*
 * Lists product entries in a RecyclerView, each row showing the name and monthly price. A tapped
 * row reports its product id to an optional listener. updateData swaps in the new list reference
 * and redraws every row, and a null list shows as empty.
 */
package com.fenladex.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenladex.client.R;
import com.fenladex.client.bean.IPPrdBean;

import java.util.List;

public class IPPrdAdapter extends RecyclerView.Adapter<IPPrdAdapter.ViewHolder> {
    private List<IPPrdBean.DataBean> dataList;
    private OnItemClickListener listener;
    private Context context;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public IPPrdAdapter(Context context, List<IPPrdBean.DataBean> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    public void updateData(List<IPPrdBean.DataBean> newData) {
        this.dataList = newData;
        notifyDataSetChanged(); // 全量刷新
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.ipprd_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        IPPrdBean.DataBean item = dataList.get(position);
        String prdName = item.getPrdName();
        String monthPrice = item.getMonthPrice();

        // The listener field is read at tap time, so a listener set after binding still gets
        // clicks; with none set, a tap does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item.getPrdid());
            }
        });
        // Example: name "Basic" and price "30" show as "Basic - 30元/月".
        holder.tvNamePrice.setText(prdName + " - " +monthPrice+"元/月");
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNamePrice,tvSelected;

        ViewHolder(View itemView) {
            super(itemView);
            tvNamePrice = itemView.findViewById(R.id.tvNamePrice);
            tvSelected = itemView.findViewById(R.id.tvSelected);
        }
    }

    /**
     * Receives the prdid of the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(String id);
    }
}
