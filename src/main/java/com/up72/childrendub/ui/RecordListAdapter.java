/*
 * Shows a list of RecordedListModel.ContentBeanX items as title rows and hands the URL of a tapped
 * item to a listener. The list given to the constructor is kept as it is, so its size and order
 * drive getItemCount and binding. onCreateViewHolder inflates item_record, VH looks up the title
 * view once, and onBindViewHolder fills that view and attaches the click handler. Taps made before
 * a listener is set are dropped.
 */
package com.up72.childrendub.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.up72.childrendub.R;
import com.up72.childrendub.model.RecordedListModel;

import java.util.List;

/**
 * 他人作品列表，点击打开作品页
 */
public class RecordListAdapter extends RecyclerView.Adapter<RecordListAdapter.VH> {

    /**
     * Receives the URL of the tapped item, read at tap time from the item bound to that row.
     */
    public interface OnItemClickListener {
        void onItemClick(String url);
    }

    private final List<RecordedListModel.ContentBeanX> data;
    private OnItemClickListener listener;

    public RecordListAdapter(List<RecordedListModel.ContentBeanX> data) {
        this.data = data;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record, parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        final RecordedListModel.ContentBeanX item = data.get(position);
        holder.title.setText(item.getTitle());
        // A new click handler is attached on each bind because holders are reused; the captured
        // final item ties a tap to the row's current data.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(item.getUrl());
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView title;

        VH(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }
}
