package au.dranetia.adapter.item.holder;

import android.view.View;

/**
 * Holds the views of one row and fills them from an item.
 */
public abstract class EMBaseHolder<IO> {
    public final View _view;

    public EMBaseHolder(View view) {
        _view = view;
    }

    public abstract void _Bind(IO item);
}
