/*
 * Page of feed items parsed from JSON, with a since cursor and a flag that tells whether more
 * pages may be requested. Pages are merged through append. A non-empty page advances since to its
 * own value, while an empty page stops further loading.
 */
package com.evrevo.yell.model;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.i.Converter;

import java.util.ArrayList;

import org.json.JSONObject;

public class FeedList extends PagedList<FeedItem>
{
    public long since;
    private boolean moreAvailable = true;
    private boolean isAround = false;

    public static FeedList fromJson(JSONObject json)
    {
        FeedList result = new FeedList();
        result.since = json.optLong("since");
        result.count = json.optInt("count");
        // A count below 1 leaves items empty and the list is not read.
        if (result.count >= 1)
        {
            ArrayList<FeedItem> items = ArrayUtils.parseList(json, new Converter<JSONObject, FeedItem>()
                                                        {
                                                            @Override
                                                            public FeedItem apply(JSONObject input)
                                                            {
                                                                return FeedItem.fromJson(input);
                                                            }
                                                        }
                                                           );
            if (items != null)
            {
                result.items.addAll(items);
            }
            // An is_around response is treated as final, so no more pages are offered.
            if (json.optBoolean("is_around"))
            {
                result.isAround = true;
                result.moreAvailable = false;
            }
        }
        return result;
    }

    /**
     * Only review entries match, so a check-in with the same id is skipped.
     */
    public Review findReview(long reviewId)
    {
        if (!items.isEmpty())
        {
            for (FeedItem item : items)
            {
                if (item.feedType == FeedType.REVIEW && item.id == reviewId)
                {
                    return item;
                }
            }
        }

        return null;
    }

    public void append(FeedList nextPage)
    {
        // A null or empty page ends paging and resets count to the number of items held. For
        // example, 20 loaded against a reported 35 gives 20.
        if (nextPage == null || nextPage.items.isEmpty())
        {
            count = items.size();
            moreAvailable = false;
        }
        else
        {
            items.addAll(nextPage.items);
            count += nextPage.count;
            since = nextPage.since;
        }
    }

    public boolean hasMore()
    {
        return moreAvailable;
    }
}
