/*
 * Base list adapter that keeps items in its own list and uses the view-holder pattern. A subclass
 * builds a holder for each newly inflated row and binds an item into that holder. None of the
 * mutators notify the view, so callers must call notifyDataSetChanged after changing the data.
 */
package com.obnonia.freemp3downloads.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class MainAdapter<T, H> extends BaseAdapter {

    protected Context mCtx;
    protected int mLayoutId;
    protected List<T> mData;
    protected LayoutInflater mInflater;

    public MainAdapter(Context ctx, int layoutId) {
        mCtx = ctx;
        mLayoutId = layoutId;
        mData = new ArrayList<>();
        mInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    /**
     * Returns a copy, so changes made to it do not reach the adapter.
     */
    public ArrayList<T> getData() {
        return new ArrayList<>(mData);
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Null or empty input is skipped and returns false.
     */
    public boolean addAll(List<T> data) {
        boolean isAdded = false;
        if (data != null && data.size() > 0) {
            isAdded = mData.addAll(data);
        }
        return isAdded;
    }

    public boolean add(T data) {
        boolean isAdded = false;
        if (data != null) {
            isAdded = mData.add(data);
        }
        return isAdded;
    }

    public boolean remove(T data) {
        boolean isRemove = false;
        if (data != null) {
            isRemove = mData.remove(data);
        }
        return isRemove;
    }

    public void clear() {
        mData.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only new rows are inflated and given a holder; recycled rows keep the holder already
        // stored in their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutId, parent, false);
            convertView.setTag(initHolder(convertView));
        }
        // The cast is unchecked, so a holder of the wrong type fails only where the subclass uses
        // it inside initItem.
        H holder = (H) convertView.getTag();
        T item = getItem(position);
        initItem(item, holder);
        return convertView;
    }

    protected abstract void initItem(T item, H holder);

    /**
     * The returned object becomes the row's tag and is later passed to initItem as H.
     */
    protected abstract Object initHolder(View v);


}
