/*
 * Adapts a list of ComponentItems for a list view, showing each item's title, icon and a
 * notification badge. Rows are inflated once and then reused through a ViewHolder kept in the
 * view's tag, and each row's id comes from its item's type ordinal. The list given to the
 * constructor is kept by reference, not copied.
 */
package mobi.talritix.android.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mobi.talritix.android.R;
import mobi.talritix.android.components.ComponentItem;

public class MenuAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Context context;
    private List<ComponentItem> items;

    public MenuAdapter(Context context, List<ComponentItem> items) {
        this.context = context;
        this.items = items;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Caches a row's two text views so reused rows skip findViewById.
     */
    static class ViewHolder {
        public TextView label;
        public TextView badge;
    }

    /**
     * Matches by equals and returns -1 when the item is not in the list.
     */
    public int indexOfItem(ComponentItem item) {
        return items.indexOf(item);
    }

    public ComponentItem getMenuItem(int index) {
        return items.get(index);
    }


    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are type ordinals, so two items of the same type share an id.
        return getMenuItem(position).getType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ComponentItem menuItem = getMenuItem(position);
        View view = convertView;

        ViewHolder holder;

        if (view == null) {

            // Inflated with no parent, so layout params on the root of the row XML are not
            // applied.
            view = this.inflater.inflate(R.layout.actionbar_menu_item, null);

            holder = new ViewHolder();
            holder.label = (TextView)view.findViewById(R.id.actionbar_menu_item_text);
            holder.badge = (TextView)view.findViewById(R.id.actionbar_menu_item_notification_badge);

            view.setTag(holder);

        } else {
            holder = (ViewHolder)view.getTag();
        }

        holder.label.setText(menuItem.getTitle());
        holder.label.setCompoundDrawablesWithIntrinsicBounds(menuItem.getIcon(), null, null, null);
        holder.badge.setText(String.valueOf(menuItem.getNotificationCount()));
        // Shows the count and hides the badge when it is zero or less; text and visibility are
        // both set on every bind because rows are reused.
        holder.badge.setVisibility(menuItem.getNotificationCount() > 0 ? View.VISIBLE : View.GONE);

        return view;
    }

}
