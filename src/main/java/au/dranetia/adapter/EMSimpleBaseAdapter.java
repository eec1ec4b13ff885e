/*
 * Bridges a BaseAdapter to a converter. Subclasses supply the raw item for a position. getView
 * asks the converter first to turn that item into a holder-ready value, then to build or recycle
 * the row view from it.
 */
package au.dranetia.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import au.dranetia.adapter.item.converter.EMAdapterItemConverter;
import au.dranetia.adapter.item.holder.EMBaseHolder;

public abstract class EMSimpleBaseAdapter<I, IO, H extends EMBaseHolder<IO>> extends BaseAdapter {
    private EMAdapterItemConverter<I, IO, H> itemConverter;

    abstract public I _GetItemAt(int position);

    public EMSimpleBaseAdapter(EMAdapterItemConverter<I, IO, H> converter) {
        itemConverter = converter;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id changes when items before it are inserted or
        // removed.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return _GetItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return itemConverter._GetItemView(convertView, parent, itemConverter._GetItem(_GetItemAt(position), position));
    }
}
