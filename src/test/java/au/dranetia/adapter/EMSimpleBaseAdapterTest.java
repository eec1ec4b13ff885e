/*
 * Checks that the simple base adapter answers count, item, id and view through a caller's
 * converter. The anonymous adapter supplies only the raw orders. getView hands each order to the
 * converter, which turns it into a numbered label and binds it through one holder kept in the
 * view's tag.
 */
package au.dranetia.adapter;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import au.dranetia.adapter.item.converter.EMAdapterItemConverter;
import au.dranetia.adapter.item.holder.EMBaseHolder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EMSimpleBaseAdapterTest {

    static class OrderHolder extends EMBaseHolder<String> {
        OrderHolder(ViewGroup parent) { super(new TextView(parent.getContext())); }
        public void _Bind(String item) { ((TextView) _view).setText(item); }
    }

    /** A caller's converter: "Pedido n" for each order number, shown through a reused holder. */
    static class OrderConverter implements EMAdapterItemConverter<Integer, String, OrderHolder> {
        int holdersMade;
        /**
         * Positions start at zero, so position 0 with order 15 gives "1. Pedido 15".
         */
        public String _GetItem(Integer item, int position) { return (position + 1) + ". Pedido " + item; }
        public View _GetItemView(View convertView, ViewGroup parent, String item) {
            // A reused view must be one this converter made, since its holder is read back from
            // the tag set below.
            OrderHolder holder = convertView == null ? new OrderHolder(parent) : (OrderHolder) convertView.getTag();
            if (convertView == null) { holdersMade++; holder._view.setTag(holder); }
            holder._Bind(item);
            return holder._view;
        }
    }

    @Test
    public void countItemsIdsAndViewsComeThroughTheConverterAndItsHolder() {
        List<Integer> orders = List.of(15, 27, 8);
        OrderConverter converter = new OrderConverter();
        EMSimpleBaseAdapter<Integer, String, OrderHolder> adapter = new EMSimpleBaseAdapter<Integer, String, OrderHolder>(converter) {
            public Integer _GetItemAt(int position) { return orders.get(position); }
            public int getCount() { return orders.size(); }
        };
        ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());

        assertEquals(3, adapter.getCount());
        assertEquals(27, adapter.getItem(1));
        // The id is the position itself, not the order number 8 at that position.
        assertEquals(2L, adapter.getItemId(2));
        TextView first = (TextView) adapter.getView(0, null, parent);
        assertEquals("1. Pedido 15", first.getText().toString());
        // Passing the first view back as convertView rebinds it with position 2 and order 8, so no
        // second holder is made.
        assertSame(first, adapter.getView(2, first, parent));
        assertEquals("3. Pedido 8", first.getText().toString());
        assertEquals(1, converter.holdersMade);
    }
}
