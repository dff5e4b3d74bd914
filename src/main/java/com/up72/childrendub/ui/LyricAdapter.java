/*
 * Feeds a list of lyric strings to a RecyclerView, one TextView row per string. The adapter keeps
 * the caller's list by reference, so the row count and texts are read from that list on each bind.
 */
package com.up72.childrendub.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.up72.childrendub.R;

import io.reactivex.annotations.NonNull;

import java.util.List;

public class LyricAdapter extends RecyclerView.Adapter<LyricAdapter.VH> {
    List<String> lyrics;
    LayoutInflater layoutInflater;

    LyricAdapter(@NonNull List<String> lyrics) {
        this.lyrics = lyrics;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created from the first parent's context and reused for every later row.
        if (layoutInflater == null)
            layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params resolve.
        return new VH(layoutInflater.inflate(R.layout.item_lyric, parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.lyric.setText(lyrics.get(position));
    }

    @Override
    public int getItemCount() {
        return lyrics.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView lyric;

        public VH(View itemView) {
            super(itemView);
            lyric = itemView.findViewById(R.id.lyric);
        }
    }
}
