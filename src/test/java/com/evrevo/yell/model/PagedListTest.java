/*
 * Robolectric tests for the paged reply types StoryList, PushList, FeedList and SearchParams. They
 * check that the page count comes from the reply, not from the number of parsed items, and that
 * malformed entries are dropped. FeedList is also tested across append calls, where count, since
 * and hasMore change with each page. SearchParams is tested both as a parsed page and as a source
 * of query and location parameters.
 */
package com.evrevo.yell.model;

import com.evrevo.yell.model.push.PushList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The {count, list:[...]} pages: count is taken from the reply, the items from "list", and broken
 * entries are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class PagedListTest {

    /**
     * Same quote swap as in the other model tests, so test text cannot contain apostrophes.
     */
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }

    /**
     * A story with a JSON-null user and an image, used as the one valid list entry.
     */
    private static final String STORY = "{'id':3,'title':'Coffee guide','added':1500000000,"
            + "'user':null,'image':{'id':9,'photo':'http://img/9.jpg'}}";

    @Test
    public void listMustBePresent() throws Exception {
        // hasList is expected true whenever count is present, whether list is absent or JSON null,
        // and false for an empty list with no count, as checked further down.
        assertTrue(PagedList.hasList(json("{'count':1}")));
        assertTrue(PagedList.hasList(json("{'count':1,'list':null}")));
        // StoryList itself still rejects a page whose list is JSON null.
        assertNull(StoryList.fromJson(json("{'count':1,'list':null}")));

        StoryList stories = StoryList.fromJson(json("{'count':7,'edition_id':2,'list':[" + STORY + ",null]}"));
        assertFalse(PagedList.hasList(json("{'list':[]}")));
        // count stays 7, as in the reply, though only one story parses; the null entry is dropped.
        assertEquals(7, stories.count);
        assertEquals(2, stories.editionId);
        assertEquals(1, stories.items.size());
        assertEquals("Coffee guide", stories.items.get(0).title);
        assertNull(stories.items.get(0).author);
        assertEquals("http://img/9.jpg", stories.items.get(0).image.photoUrl);
    }

    @Test
    public void invalidEntriesAreSkipped() throws Exception {
        // Of five entries only the last is kept: the null, the bare string, the unknown type 99
        // and the null type are each skipped.
        PushList pushes = PushList.parse(json("{'count':5,'till':1234,'list':[null,'text',{'type':99},"
                + "{'type':null},{'type':2,'id':8,'message':'New follower','is_new':true,'image':null}]}"));
        assertEquals(5, pushes.count);
        assertEquals(1234, pushes.till);
        assertEquals(1, pushes.items.size());
        assertEquals(8, pushes.items.get(0).id);
        assertEquals("New follower", pushes.items.get(0).message);
        assertNull(pushes.items.get(0).image);
    }

    @Test
    public void feedPagesFollowCount() throws Exception {
        String review = "{'feed_type':1,'id':11,'text':'Nice','user':{'id':4,'name':'Ann'}}";
        // A count of 0 empties the page even though its list holds a valid review.
        FeedList empty = FeedList.fromJson(json("{'count':0,'list':[" + review + "]}"));
        assertEquals(0, empty.items.size());

        FeedList feed = FeedList.fromJson(json("{'count':2,'since':100,'list':[" + review
                + ",{'feed_type':3,'id':12}]}"));
        // The feed_type 3 entry with only an id is dropped, leaving one item. With count 2 and one
        // item, hasMore is true.
        assertEquals(1, feed.items.size());
        assertEquals(11, feed.findReview(11).id);
        assertTrue(feed.hasMore());

        // Appending adds the page's item and count, 2 + 1 = 3, and takes the later page's since of
        // 50.
        feed.append(FeedList.fromJson(json("{'count':1,'since':50,'list':[{'feed_type':1,'id':13,'text':'Ok'}]}")));
        assertEquals(2, feed.items.size());
        assertEquals(3, feed.count);
        assertEquals(50, feed.since);

        // Appending a page with count 0 sets count to 2, equal to the two items held, and hasMore
        // turns false.
        feed.append(FeedList.fromJson(json("{'count':0}")));
        assertEquals(2, feed.count);
        assertFalse(feed.hasMore());
        // is_around true turns hasMore off even with count 1 and one item.
        assertFalse(FeedList.fromJson(json("{'count':1,'is_around':true,'list':[" + review + "]}")).hasMore());
    }

    @Test
    public void searchPageKeepsFiltersBesideTheList() throws Exception {
        // %d fills the id and the number in the name; %b fills the is_ad flag.
        String company = "{'id':%d,'name':{'ru':'Кафе %d'},'is_ad':%b}";
        // The third entry has a null id and is dropped. wgs and customfields are JSON null, and
        // where is absent.
        SearchParams params = SearchParams.fromJson(json("{'count':40,'what':'coffee','edition_id':2,"
                + "'wgs':null,'customfields':null,'list':[" + String.format(company, 1, 1, true) + ","
                + String.format(company, 2, 2, false) + ",{'id':null,'name':{'ru':'X'}}]}"), false);
        assertEquals(40, params.count);
        assertEquals(2, params.items.size());
        // The first item is an ad, so hasPromotedFirst holds and getCompanyCount reports 1 of the
        // 2 items.
        assertTrue(params.hasPromotedFirst());
        assertEquals(1, params.getCompanyCount());
        assertEquals("coffee", params.what);
        assertNull(params.where);
        assertNull(params.location);
        assertNull(params.customFields);
        assertNull(params.banks);

        // edition_id is written as the text "2" next to the what term. No lat key is written while
        // location is null.
        Map<String, String> query = params.toQueryParams();
        assertEquals("2", query.get("edition_id"));
        assertEquals("coffee", query.get("what"));
        assertFalse(query.containsKey("lat"));

        // This page has no list key but still parses, with count 0 and no items.
        params = SearchParams.fromJson(json("{'count':0,'wgs':{'lat':55.75,'lon':37.61},'distance':500,"
                + "'customfields':[{'id':1,'name':'Wi-Fi','values':[{'id':2,'value':'yes'}]}]}"), false);
        Map<String, String> located = new HashMap<>();
        // lat and lon are written as given, and distance 500 is written as the double text
        // "500.0".
        params.putLocationParams(located);
        assertEquals("55.75", located.get("lat"));
        assertEquals("37.61", located.get("lon"));
        assertEquals("500.0", located.get("distance"));
        assertEquals(1, params.customFields.items.size());
        assertEquals(0, params.items.size());
    }
}
