/*
 * Feed entry kinds. Each constant ties the server's numeric type id to an icon and a row layout,
 * and FOLLOWER has neither an icon nor a layout.
 */
package com.evrevo.yell.model;

import com.evrevo.yell.R;

public enum FeedType
{
    REVIEW(1, R.drawable.ru_yell_ic_profile_review, R.layout.ru_yell_item_feed_review),
    CHECKIN(2, R.drawable.ru_yell_ic_profile_checkin, R.layout.ru_yell_item_feed_checkin),
    PHOTO(5, R.drawable.ru_yell_ic_profile_photo, R.layout.ru_yell_item_feed_photo),
    // A new follower; only the older app's feed shows it.
    FOLLOWER(3, 0, 0);

    public final int typeId;
    public final int iconRes;
    public final int layoutRes;

    FeedType(int typeId, int iconRes, int layoutRes)
    {
        this.typeId = typeId;
        this.iconRes = iconRes;
        this.layoutRes = layoutRes;
    }

    /**
     * Linear scan over the constants. An id with no match, such as 4, gives null, and
     * FeedItem.fromJson then returns no item.
     */
    public static  FeedType fromTypeId(int feedTypeId)
    {
        for (FeedType value : FeedType.values())
        {
            if (feedTypeId == value.typeId)
            {
                return value;
            }
        }
        return null;
    }

}
