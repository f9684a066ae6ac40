// Stand-in for the MobileCore SDK's native ads list adapter: there is no ad network here, so no
// ad rows are mixed in; it shows the wrapped adapter's rows unchanged and passes on its changes.
package com.ironsource.mobilcore;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NativeAdsAdapter extends BaseAdapter {

    private final ListAdapter wrapped;

    /** How many app rows would sit between ad rows; kept only, as no ad rows are shown. */
    private int adsFrequency;

    NativeAdsAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void setAdsFrequency(int adsFrequency) {
        this.adsFrequency = adsFrequency;
    }

    /**
     * Returns a listener that hands a click on to listener with the wrapped adapter's position:
     * the list position less the list's header rows. Clicks outside the wrapped adapter's rows
     * (headers, footers) are ignored.
     */
    public AdapterView.OnItemClickListener createOnItemClickListener(
            final AdapterView.OnItemClickListener listener) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int wrappedPosition = position;
                if (parent instanceof ListView) {
                    wrappedPosition -= ((ListView) parent).getHeaderViewsCount();
                }
                if (wrappedPosition < 0 || wrappedPosition >= wrapped.getCount()) {
                    return;
                }
                if (listener != null) {
                    listener.onItemClick(parent, view, wrappedPosition, id);
                }
            }
        };
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return wrapped.getView(position, convertView, parent);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEmpty() {
        return wrapped.isEmpty();
    }
}
