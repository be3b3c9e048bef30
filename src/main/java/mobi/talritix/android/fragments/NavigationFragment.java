/*
 * Holds the navigation menu: onCreate builds the menu items, hands the list to a MenuAdapter, and
 * each selection goes first to the subclass hook and then to the host activity's listener.
 * onAttach must run before any selection so the listener is set, and onCreate must run before any
 * select or refresh call because those read navigationItems. refreshWeeklySpecial keeps the weekly
 * special entry at index 1 in step with the current settings, changing the list given to the
 * adapter and then notifying the adapter on the UI thread.
 */
package mobi.talritix.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

import mobi.talritix.android.R;
import mobi.talritix.android.menu.MenuAdapter;
import mobi.talritix.android.api.ApiConfig;
import mobi.talritix.android.api.model.ActivityType;
import mobi.talritix.android.components.ComponentItem;

public abstract class NavigationFragment extends Fragment {

    //region Vars
    private NavigationListener listener;
    /**
     * Created in onCreate and null before that, which refreshWeeklySpecial checks before doing
     * anything.
     */
    private MenuAdapter adapter;
    /**
     * Backing list for the menu; when the weekly special entry is present, it sits at index 1.
     */
    private ArrayList<ComponentItem> navigationItems;

    /**
     * Built once in onCreate even when hidden, so later calls can insert or remove this same
     * instance.
     */
    private ComponentItem weeklySpecialItem;
    //endregion

    //region Types
    public interface NavigationListener {
        void onNavigationItemSelected(ComponentItem item);
    }
    //endregion

    //region Helpers methods
    private ComponentItem findItemByType(ActivityType activityType) {
        for (ComponentItem item : navigationItems) {
            // Enum constants compare by identity, and the first match wins.
            if (item.getActivityType() == activityType)
                return item;
        }
        // A type not currently in the list, such as WEEKLY_SPECIAL while it is hidden, ends here,
        // and selectItem then falls back to the first entry.
        return null;
    }

    private void selectItem(ComponentItem item) {
        // Index 0 is always the daily horoscope because the special is inserted at 1, so
        // selectByType(WEEKLY_SPECIAL) while hidden selects the daily horoscope.
        if (item == null) {
            item = navigationItems.get(0);
        }
        // The subclass hook runs before the host is told, and both calls need the fragment
        // attached because listener is only set between onAttach and onDetach.
        onItemSelected(item);
        listener.onNavigationItemSelected(item);
    }

    private void refreshAdapter() {
        // Adapter changes must be announced on the main thread, so this posts there and works from
        // any thread as long as getActivity() is non-null.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }
    //endregion

    //region Getters
    public MenuAdapter getAdapter() {
        return adapter;
    }
    //endregion

    //region Methods
    //region Abstract
    protected abstract void onItemSelected(ComponentItem item);
    protected abstract void onSpecialStateChanged(int state);
    //endregion

    public void selectByType(ActivityType activityType) {
        ComponentItem item = findItemByType(activityType);
        selectItem(item);
    }

    public void selectIndex(int index) {
        // An index outside the current list throws IndexOutOfBoundsException, and every index from
        // 1 on shifts by one when the special is inserted.
        ComponentItem item = navigationItems.get(index);
        selectItem(item);
    }

    // Adds or removes the weekly special entry depending on whether it is currently available
    public void refreshWeeklySpecial() {
        if (adapter != null) {
            boolean specialInListBeforeCheck = (adapter.indexOfItem(weeklySpecialItem) > 0);
            boolean specialMustBeInList = ApiConfig.getInstance().getSettings().isWeeklySpecialAvailable(getContext());
            int specialState = ApiConfig.getInstance().getSettings().hasNewWeeklySpecial() ? 1 : 0;

            // The item state and the subclass callback are updated on every call, even when list
            // membership does not change.
            weeklySpecialItem.setState(specialState);
            onSpecialStateChanged(specialState);
            // Only a change in membership touches the list: for example [daily, love, prediction]
            // becomes [daily, special, love, prediction]. Any other case returns without notifying
            // the adapter.
            if (!specialInListBeforeCheck && specialMustBeInList) {
                navigationItems.add(1, weeklySpecialItem);
            } else if (specialInListBeforeCheck && !specialMustBeInList) {
                navigationItems.remove(weeklySpecialItem);
            } else return;

            refreshAdapter();
        }
    }
    //endregion

    //region Lifecycle
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement NavigationListener, and a failed cast is rethrown
            // with a message naming that activity.
            listener = (NavigationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NavigationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An instance initializer fills this anonymous ArrayList subclass, and its order fixes
        // which entry index 0 holds.
        navigationItems = new ArrayList<ComponentItem>() {{
            add(new ComponentItem(getResources(), ActivityType.DAILY_HOROSCOPE, R.string.actionbar_navigation_daily_horoscope, R.drawable.icn_toolbar_daily_horoscope));
            add(new ComponentItem(getResources(), ActivityType.WEEkLY_LOVE_HOROSCOPE, R.string.actionbar_navigation_weekly_love_horoscope, R.drawable.icn_toolbar_weekly_love_horoscope));
            add(new ComponentItem(getResources(), ActivityType.DAILY_PREDICTION, R.string.actionbar_navigation_daily_prediction, R.drawable.icn_toolbar_daily_prediction));
        }};

        weeklySpecialItem = new ComponentItem(getResources(), ActivityType.WEEKLY_SPECIAL, R.string.actionbar_navigation_weekly_special, R.drawable.icn_toolbar_weekly_special);

        boolean isSpecialEnabled = ApiConfig.getInstance().getSettings().isWeeklySpecialAvailable(getContext());
        if (isSpecialEnabled) {
            navigationItems.add(1, weeklySpecialItem);
        }
        adapter = new MenuAdapter(getActivity(), navigationItems);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding the activity.
        listener = null;
    }
    //endregion
}
