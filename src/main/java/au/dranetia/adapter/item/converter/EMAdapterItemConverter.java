package au.dranetia.adapter.item.converter;

import android.view.View;
import android.view.ViewGroup;

import au.dranetia.adapter.item.holder.EMBaseHolder;

/**
 * Turns a raw item into the object its holder shows, and builds the row view for it.
 */
public interface EMAdapterItemConverter<I, IO, H extends EMBaseHolder<IO>> {
    IO _GetItem(I item, int position);

    View _GetItemView(View convertView, ViewGroup parent, IO item);
}
