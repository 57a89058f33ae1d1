/*
 * Drives the navigation drawer list. It holds ten fixed menu rows, then a null entry that acts as
 * the categories section title, then either every top category or the first four plus a see-all
 * row. Items sit in the ArrayAdapter's own list, and getMenuItem reads them back while refreshing
 * the profile row's label to match the login state. getView draws four kinds of rows matching
 * getItemViewType. A click on the see-all row expands the list through onClick and rebuild, and
 * onItemClick turns a tapped row into a root fragment, a region picker, the add-company page or a
 * support email.
 */
package com.evrevo.yell.adapter;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.IconTitleHolder;
import com.evrevo.common.image.ImageLoader;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.fragment.BaseFragment;
import com.evrevo.yell.fragment.GuideListFragment;
import com.evrevo.yell.fragment.NearbyFragment;
import com.evrevo.yell.fragment.NotificationsFragment;
import com.evrevo.yell.fragment.SearchResultsFragment;
import com.evrevo.yell.fragment.login.LoginFragment;
import com.evrevo.yell.fragment.login.LoginMode;
import com.evrevo.yell.fragment.profile.MyProfileFragment;
import com.evrevo.yell.model.Metro;
import com.evrevo.yell.model.NamedEntity;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends ArrayAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Menu row for one top category. It copies the category's id, which onItemClick matches
     * against the top categories, and keeps the small icon URL for getView.
     */
    private static class CategoryItem extends FeedBase {

        private final String imageUrl;

        private CategoryItem(@NonNull final Metro category) {
            super(category.name, 0);
            id = category.id;
            imageUrl = category.smallIconUrl;
        }
    }

    private static class RegionViewHolder extends IconTitleHolder {

        private final TextView regionView;

        private RegionViewHolder(View view) {
            super(view);
            regionView = (TextView) view.findViewById(R.id.ru_yell_item_region_view);
        }

    }

    /**
     * Number of fixed rows added in the constructor. rebuild removes every row at or beyond this
     * index.
     */
    private final int fixedItemCount;
    private int badgeCount;
    /**
     * Starts true on tablets. On phones it becomes true after the see-all row is clicked and then
     * stays true.
     */
    private boolean showAllCategories;
    /**
     * Built once from the first non-empty top-category list and reused by later rebuilds.
     */
    private ArrayList<CategoryItem> categoryItems;

    public MenuAdapter(@NonNull final MainActivity context) {
        super(context, R.layout.ru_yell_item_text);

        // Change notifications are off while the fixed rows and categories are added and are
        // turned back on at the end, so no redraw happens mid-construction.
        setNotifyOnChange(false);

        add(new DrawerMenuItem(DrawerMenuItem.MenuItemType.ADD_REVIEW, R.string.ru_yell_write_review, R.drawable.ru_yell_menu_add_review, context));
        add(new DrawerMenuItem(DrawerMenuItem.MenuItemType.ADD_PHOTO, R.string.ru_yell_add_photo, R.drawable.ru_yell_menu_add_photo, context));
        add(new DrawerMenuItem(DrawerMenuItem.MenuItemType.ADD_CHECKIN, R.string.ru_yell_add_checkin, R.drawable.ru_yell_menu_checkin, context));

        add(new DrawerMenuItem(DrawerMenuItem.MenuItemType.NEARBY, R.string.ru_yell_nearby, R.drawable.ru_yell_menu_nearby, context));
        add(new DrawerMenuItem(DrawerMenuItem.MenuItemType.GUIDE, R.string.ru_yell_guides, R.drawable.ru_yell_menu_guide, context));
        add(new DrawerMenuItem(DrawerMenuItem.MenuItemType.PROFILE, R.string.ru_yell_profile, R.drawable.ru_yell_menu_profile, context));
        add(new DrawerMenuItem(DrawerMenuItem.MenuItemType.NOTIFICATIONS, R.string.ru_yell_notifications, R.drawable.ru_yell_menu_notification, context));
        add(new DrawerMenuItem(DrawerMenuItem.MenuItemType.REGION, R.string.ru_yell_home_region, R.drawable.ru_yell_menu_region, context));

        add(new DrawerMenuItem(DrawerMenuItem.MenuItemType.ADD_COMPANY, R.string.ru_yell_add_company, R.drawable.ru_yell_menu_add_company, context));
        add(new DrawerMenuItem(DrawerMenuItem.MenuItemType.CONTACT_US, R.string.ru_yell_contact_us, R.drawable.ru_yell_menu_contact, context));

        // Taken before rebuild, so it counts only the ten fixed rows above.
        fixedItemCount = getCount();
        showAllCategories = context.getUiController().isTablet();
        rebuild(false);

        setNotifyOnChange(true);
    }

    /**
     * Drops every dynamic row and loads the categories if they are not yet cached. It then appends
     * the section title, the categories and, when collapsed, the see-all row. With notify set,
     * per-change notifications are paused and a single notifyDataSetChanged is sent at the end; in
     * ArrayAdapter that call also turns automatic notifications back on.
     */
    private void rebuild(final boolean notify) {
        if (notify) {
            setNotifyOnChange(false);
        }

        final int removeFrom = getCount() - 1;
        // Removing from the end down to fixedItemCount keeps the remaining indices valid while
        // deleting.
        for (int index = removeFrom; index >= fixedItemCount; index--) {
            remove(getMenuItem(index));
        }

        // If the top categories are still empty, nothing is cached and the next rebuild tries
        // again.
        if (categoryItems == null) {
            final List<Metro> categories = ((MainActivity) getContext()).getUiController().getTopCategories();
            if (!CommonUtils.isEmptyCollection(categories)) {
                categoryItems = new ArrayList<>();
                for (final Metro category : categories) {
                    categoryItems.add(new CategoryItem(category));
                }
            }
        }
        if (!CommonUtils.isEmptyCollection(categoryItems)) {
            // A null entry is the section title row. getItemViewType gives it type 0, and
            // isEnabled makes it unselectable.
            add(null);

            if (showAllCategories) {
                for (final CategoryItem categoryItem : categoryItems) {
                    add(categoryItem);
                }
            } else {
                // Collapsed view shows at most four categories; for example, seven available
                // categories show the first four followed by see-all.
                final int count = Math.min(4, categoryItems.size());
                for (int index = 0; index < count; index++) {
                    add(categoryItems.get(index));
                }
                add(new DrawerMenuItem(DrawerMenuItem.MenuItemType.SEE_ALL, R.string.ru_yell_see_all, 0, getContext()));
            }
        }

        if (notify) {
            notifyDataSetChanged();
        }
    }

    private boolean isSeeAllItem(@NonNull final FeedBase item) {
        return item instanceof DrawerMenuItem && ((DrawerMenuItem) item).itemType == DrawerMenuItem.MenuItemType.SEE_ALL;
    }

    private boolean isRegionItem(@NonNull final FeedBase item) {
        return item instanceof DrawerMenuItem && ((DrawerMenuItem) item).itemType == DrawerMenuItem.MenuItemType.REGION;
    }

    private boolean isNotificationsItem(@NonNull final FeedBase item) {
        return item instanceof DrawerMenuItem && ((DrawerMenuItem) item).itemType == DrawerMenuItem.MenuItemType.NOTIFICATIONS;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because the null title row is disabled.
        return false;
    }

    @Nullable
    public FeedBase getMenuItem(int position) {
        FeedBase obj = (FeedBase) super.getItem(position);
        if (obj instanceof DrawerMenuItem) {
            final DrawerMenuItem item = (DrawerMenuItem) obj;
            // The profile row's label is rewritten on every read, so it shows the login or profile
            // text for the current account state without a rebuild.
            if (DrawerMenuItem.MenuItemType.PROFILE == item.itemType) {
                final MainActivity context = (MainActivity) getContext();
                item.name = context.getString(context.getAccountStore().isLoggedIn()
                        ? R.string.ru_yell_profile
                        : R.string.ru_yell_user_login);
            }
        }
        return obj;
    }

    public void refresh() {
        rebuild(true);
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public int getItemViewType(int position) {
        final FeedBase item = getMenuItem(position);
        // Types are 0 for the title, 1 for see-all, 2 for region and 3 for every other row, which
        // matches getViewTypeCount's 4.
        return item == null ? 0 : isSeeAllItem(item) ? 1 : isRegionItem(item) ? 2 : 3;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final FeedBase item = getMenuItem(position);
        final MainActivity context = (MainActivity) getContext();
        final View result;
        if (item == null) {
            // The title row names the section as all or popular categories, depending on whether
            // the list is expanded.
            view = view != null ? view : CommonUtils.inflateLayoutInto(context, R.layout.ru_yell_item_menu_title, parent);
            ((TextView) ((ViewGroup) view).getChildAt(1)).setText(
                    showAllCategories ? R.string.ru_yell_categories : R.string.ru_yell_popular_categories);
            result = view;
        } else if (isSeeAllItem(item)) {
            // A recycled see-all view is returned as is, because its content is static and its
            // click listener was attached when it was first inflated.
            if (view != null) {
                result = view;
            } else {
                result = CommonUtils.inflateLayout(context, R.layout.ru_yell_item_menu_see_all);
                ((ViewGroup) result).getChildAt(0).setOnClickListener(this);
            }
        } else if (isRegionItem(item)) {
            view = view != null ? view : CommonUtils.inflateLayoutInto(context, R.layout.ru_yell_item_menu_region, parent);
            RegionViewHolder holder = (RegionViewHolder) view.getTag();
            if (holder == null) {
                holder = new RegionViewHolder(view);
                view.setTag(holder);
            }
            holder.setIconAndTitle(item.name, item.iconResId);
            // The region row also shows the name of the current edition.
            CommonUtils.setText(holder.regionView, context.getEditions().getName(context.getEditionId()));
            result = view;
        } else {
            final IconTitleHolder holder;
            if (view != null) {
                holder = (IconTitleHolder) view.getTag();
            } else {
                view = CommonUtils.inflateLayout(context, R.layout.ru_yell_item_menu_common);
                holder = new IconTitleHolder(view);
                view.setTag(holder);
            }

            CharSequence title = item.name;

            // Example: with a badge of 3, the notifications title becomes its name plus " (3)",
            // with the "(3)" part in bold. A zero or negative badge leaves the plain title.
            if (isNotificationsItem(item) && badgeCount > 0) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(item.name).append(" ");
                int bgc = ssb.length();
                title = ssb.append("(").append(String.valueOf(badgeCount)).append(")");
                ssb.setSpan(new StyleSpan(Typeface.BOLD), bgc, ssb.length(), 33);
            }

            holder.setIconAndTitle(title, item.iconResId);
            // Only category rows load a remote icon into the row.
            if (item instanceof CategoryItem) {
                ImageLoader.load(((CategoryItem) item).imageUrl, (ViewGroup) view, 0);
            }

            result = view;
        }

        return result;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public boolean isEnabled(int position) {
        return getMenuItem(position) != null;
    }

    @Override
    public void onClick(View view) {
        // Only the see-all row uses this listener. The first click expands the list, and later
        // clicks do nothing.
        if (!showAllCategories) {
            showAllCategories = true;
            rebuild(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        boolean openAddCompany = false;
        boolean contactUs = false;

        final Object item = parent.getAdapter().getItem(position);
        final MainActivity context = (MainActivity) getContext();

        BaseFragment fragment = null;
        if (item instanceof DrawerMenuItem) {

            final DrawerMenuItem menuItem = (DrawerMenuItem) item;
            switch (menuItem.itemType) {
                case NEARBY:
                    fragment = new NearbyFragment();
                    break;
                case GUIDE:
                    fragment = new GuideListFragment();
                    break;
                case PROFILE:
                    if (context.getAccountStore().isLoggedIn()) {
                        fragment = new MyProfileFragment();
                    } else {
                        fragment = new LoginFragment();
                        CommonUtils.setIntArgument(fragment, LoginFragment.LOGIN_MODE_KEY, LoginMode.PROFILE.code);
                    }
                    break;
                case ADD_COMPANY:
                    openAddCompany = true;
                    break;
                case ADD_REVIEW:
                    fragment = YellViewHelper.createFragmentWithId(R.id.ru_yell_action_add_review);
                    break;
                case ADD_CHECKIN:
                    fragment = YellViewHelper.createFragmentWithId(R.id.ru_yell_action_add_checkin);
                    break;
                case ADD_PHOTO:
                    fragment = YellViewHelper.createFragmentWithId(R.id.ru_yell_action_add_photo);
                    break;
                case REGION:
                    context.getUiController().pickRegionById(R.string.ru_yell_region_select, null);
                    break;
                case NOTIFICATIONS:
                    fragment = new NotificationsFragment();
                    break;
                case CONTACT_US:
                    contactUs = true;
                    break;
            }

        } else if (item instanceof NamedEntity) {
            // A category row is matched by id against the current top categories to build a
            // search-results fragment carrying that category.
            final List<Metro> categories = context.getUiController().getTopCategories();
            for (Metro metro : categories) {
                if (metro.id == ((NamedEntity) item).id) {
                    fragment = new SearchResultsFragment();
                    YellViewHelper.putFragmentParcelable(fragment, ExtraKey.CATEGORY_INFO, metro.toParcelableCategory());
                }
            }
        }

        context.getScreenController().openAsRoot(fragment);

        // The add-company and contact rows act after the root-screen call. One opens the
        // add-company URL, and the other starts an email with the app's subject line.
        if (openAddCompany) {
            YellViewHelper.openAddCompanyUrl(context);
        } else if (contactUs) {
            YellViewHelper.sendEmail(context, "support@mail.example",
                    context.getString(R.string.ru_yell_mobile_app_email_subject), null, 0);
        }
    }
}
