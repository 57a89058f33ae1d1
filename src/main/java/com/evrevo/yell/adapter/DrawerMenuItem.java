package com.evrevo.yell.adapter;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Menu row with a fixed kind in itemType; the title string is resolved from its resource once, at
 * construction.
 */
public class DrawerMenuItem extends FeedBase {

    public enum MenuItemType {
        NEARBY,
        GUIDE,
        PROFILE,
        NOTIFICATIONS,
        REGION,
        SEE_ALL,
        ADD_COMPANY,
        ADD_REVIEW,
        ADD_CHECKIN,
        ADD_PHOTO,
        CONTACT_US
    }

    public final MenuItemType itemType;

    public DrawerMenuItem(@NonNull final MenuItemType type, final int titleResId, final int iconResId, Context context) {
        super(context.getString(titleResId), iconResId);
        itemType = type;
    }
}
