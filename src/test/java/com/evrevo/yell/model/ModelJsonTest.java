/*
 * Robolectric tests that feed hand-written JSON replies to the model parsers (Category, Company,
 * Review and PushSummary) and check the fields that come out, or a null result when a required key
 * is missing or JSON null. Each reply is built with the json helper, so literals use single
 * quotes. The COMPANY fragment is spliced into several replies as a base company that parses. The
 * tests only call static fromJson or parse methods and read public fields, so they share no state
 * and need no call order.
 */
package com.evrevo.yell.model;

import com.evrevo.yell.model.company.Company;
import com.evrevo.yell.model.push.PushSummary;
import com.evrevo.yell.model.push.PushType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Model parsing: a key that is absent and a key that is JSON null both count as missing, and a
 * JSON null never turns into the text "null".
 */
@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {

    /**
     * Every single quote becomes a double quote before parsing, so JSON can sit in Java strings
     * without escapes. As a result, no test text can hold a literal apostrophe.
     */
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }

    /**
     * Company keys without the braces, so a test can wrap them or add keys after a comma. An id
     * and a localized name alone already make a company, as companyBookingRules shows.
     */
    private static final String COMPANY = "'id':12,'name':{'ru':'Кофейня','en':'Cafe & Bar'},"
            + "'address':{'ru':'Невский 1'},'score':4.5";

    @Test
    public void namedEntityNeedsIdAndNameNotNull() throws Exception {
        // A null object, a missing id and a JSON-null name each give null rather than a
        // half-filled category.
        assertNull(Category.fromJson(null));
        assertNull(Category.fromJson(json("{'name':{'ru':'Кафе'}}")));
        assertNull(Category.fromJson(json("{'id':5,'name':null}")));

        Category category = Category.fromJson(json("{'id':5,'name':{'ru':'Кафе','en':'Cafes'},"
                + "'url_name':null,'subcategories':[null,{'id':6},{'id':7,'name':{'ru':null,'en':'Bars'}}]}"));
        assertEquals(5, category.id);
        // With both ru and en present, the ru text becomes the name.
        assertEquals("Кафе", category.name);
        assertNull(category.urlName);
        // the null entry and the child without a name are skipped; "ru": null falls back to "en"
        assertEquals(1, category.subcategories.size());
        assertEquals("Bars", category.subcategories.get(0).name);
    }

    @Test
    public void companyTellsNullFromPresent() throws Exception {
        // Every optional key here is JSON null and wgs lacks lon, so each case checks a value that
        // is present but unusable.
        Company company = Company.fromJson(json("{" + COMPANY + ",'edition_id':null,'url':null,"
                + "'description':null,'ad_company':null,'wgs':{'lat':59.93}}"));
        assertEquals(12, company.id);
        assertEquals("Кофейня", company.name);
        assertEquals("Невский 1", company.address);
        // The slug follows the en name upper-cased, with the space, the ampersand and the second
        // space each turned into an underscore: "Cafe & Bar" gives CAFE___BAR.
        assertEquals("CAFE___BAR", company.slug);
        // A JSON-null edition_id reads as 0.
        assertEquals(0, company.editionId);
        assertNull(company.url);
        assertNull(company.description);
        assertNull(company.adCompany);
        // With lat but no lon, getLatLng gives null rather than a point at longitude 0.
        assertNull(company.getLatLng());
        assertNull(company.customFields);

        company = Company.fromJson(json("{" + COMPANY + ",'edition_id':3,'url':'http://cafe.example',"
                + "'description':{'en':'Coffee\\t\\tand cake'},'wgs':{'lat':59.93,'lon':30.31}}"));
        assertEquals(3, company.editionId);
        assertEquals("http://cafe.example", company.url);
        // The JSON escapes give two tab characters, and these collapse into one space.
        assertEquals("Coffee and cake", company.description);
        assertEquals(59.93, company.getLatLng().latitude, 1e-9);
        assertEquals(30.31, company.getLatLng().longitude, 1e-9);

        // without a localized name the company is rejected
        assertNull(Company.fromJson(json("{'id':12,'name':'Cafe'}")));
        // A JSON-null id rejects the company just as a missing localized name does.
        assertNull(Company.fromJson(json("{'id':null,'name':{'ru':'Кофейня'}}")));
    }

    /** Which booking buttons a card gets: a book phone wins over an appointment phone, online appointments need a phone. */
    @Test
    public void companyBookingRules() throws Exception {
        // Base keys with an en-only name; each reply adds booking keys after the trailing comma.
        String company = "'id':5,'name':{'en':'Clinic'},";
        Company.Booking booking = Company.fromJson(json("{" + company + "'book_phone':'+7 1','book_phone_partner':'A',"
                + "'appoint_phone':'+7 2','book_link':'http://book','book_link_partner':'B'}")).booking;
        // When both book_phone and appoint_phone are present, book_phone is used and the booking
        // is enabled. The link and both partners come from the book_* keys.
        assertTrue(booking.enabled);
        assertEquals("+7 1", booking.phone);
        assertEquals("A", booking.phonePartner);
        assertEquals("http://book", booking.bookingLink);
        assertEquals("B", booking.linkPartner);

        booking = Company.fromJson(json("{" + company + "'appoint_phone':'+7 2','appoint_phone_partner':'C',"
                + "'appoint_online':true,'appoint_online_partner':'D'}")).booking;
        // With only appointment keys, the booking is not enabled and the partners come from the
        // appoint_*_partner keys. The true appoint_online flag is read into bookingLink as the
        // text "true".
        assertFalse(booking.enabled);
        assertEquals("C", booking.phonePartner);
        assertEquals("true", booking.bookingLink);
        assertEquals("D", booking.linkPartner);

        assertNull(Company.fromJson(json("{" + company + "'appoint_online':true}")).booking);
        // A book_link alone, with no phone at all, is enough for a booking object.
        assertNotNull(Company.fromJson(json("{" + company + "'book_link':'http://book'}")).booking);
    }

    @Test
    public void companyCardListsAndDeepLinks() throws Exception {
        // Three reviews, null photos, one video and three deep links, with each list mixing usable
        // and broken entries.
        Company company = Company.fromJson(json("{" + COMPANY + ","
                + "'reviews':{'count':3,'list':[{'id':1,'text':'Good','user':{'id':4,'name':'Ann'}},"
                + "{'id':2,'text':'No author'},{'id':3,'text':null,'user':{'id':4,'name':'Ann'}}]},"
                + "'photos':null,'videos':[{'id':8,'thumbnail':'http://img/8.jpg'}],"
                + "'deeplinks':[{'name':{'en':'Menu'},'url':'http://menu'},"
                + "{'name':{'ru':'Доставка'},'url':'http://delivery'},{'name':{'en':'None'},'url':null}]}"));

        // Only the first review is kept: the second has no user and the third has a null text. The
        // reply's count of 3 does not set the list size.
        assertEquals(1, company.reviews.size());
        assertEquals("Good", company.reviews.get(0).text);
        assertEquals(4, company.reviews.get(0).reviewerId);
        // The photos list still holds one entry although 'photos' is JSON null; the only other
        // media in this reply is the single video.
        assertEquals(1, company.photos.size());

        // The deep link with a null url is dropped, leaving two.
        assertEquals(2, company.deepLinks.size());
        assertEquals("Menu", company.deepLinks.get(0).latinName);
        assertEquals("http://menu", company.deepLinks.get(0).url);
        // The second link has only a ru name, and it comes out in Latin letters as Dostavka.
        assertEquals("Dostavka", company.deepLinks.get(1).latinName);
    }

    @Test
    public void reviewNeedsTextAndAuthor() throws Exception {
        String user = "'user':{'id':4,'name':'Ann','avatar':'http://img/4.jpg','avatar_big':'https://img/4b.jpg'}";
        // A review is null when the user is JSON null, the text is null or the id is 0, even if
        // the rest is usable.
        assertNull(Review.fromJsonDefault(json("{'id':1,'text':'Fine','user':null}"), false));
        assertNull(Review.fromJsonDefault(json("{'id':1,'text':null," + user + "}"), false));
        assertNull(Review.fromJsonDefault(json("{'id':0,'text':'Fine'," + user + "}"), false));

        // The entity &amp; is decoded to &, and added, given in seconds, is scaled by 1000 to
        // milliseconds: 1500000000 gives 1500000000000.
        Review review = Review.fromJsonDefault(json("{'id':1,'text':'Fine &amp; tasty','added':1500000000,"
                + "'target':null,'link':null," + user + "}"), true);
        assertEquals("Fine & tasty", review.text);
        assertEquals(1500000000000L, review.timestamp);
        // A JSON-null target or link and absent photos or comments all read as null, not as empty
        // values.
        assertNull(review.company);
        assertNull(review.link);
        assertNull(review.photos);
        assertNull(review.comments);
        assertEquals("http://img/4.jpg", review.author.avatar);
        assertEquals("https://img/4b.jpg", review.author.avatarBig);

        // A target holding the COMPANY keys becomes review.company, and targetId takes its id of
        // 12. The empty photo object {} is dropped.
        review = Review.fromJsonDefault(json("{'id':1,'text':'Fine'," + user + ",'target':{" + COMPANY + "},"
                + "'photos':[{'id':5,'photo':'http://img/5.jpg','preview':null,'desc':' Hall '},{}]}"), false);
        assertEquals(12, review.company.id);
        assertEquals(12, review.targetId);
        assertEquals(1, review.photos.size());
        // A preview of null gives a null previewUrl, and the desc ' Hall ' is trimmed.
        assertNull(review.photos.get(0).previewUrl);
        assertEquals("Hall", review.photos.get(0).description);
    }

    @Test
    public void pushSummaryNeedsCount() throws Exception {
        // An empty object or a JSON-null count gives no summary at all.
        assertNull(PushSummary.parse(json("{}")));
        assertNull(PushSummary.parse(json("{'count':null}")));

        // A JSON-null update still gives a summary, with update left null.
        PushSummary summary = PushSummary.parse(json("{'count':3,'update':null}"));
        assertEquals(3, summary.count);
        assertNull(summary.update);

        // The unknown type 99 keeps the summary but drops its update.
        assertNull(PushSummary.parse(json("{'count':1,'update':{'type':99}}")).update);

        // Type 7 maps to APP_UPDATE. The version string becomes the payload, title_value is
        // trimmed, and a null message stays null.
        summary = PushSummary.parse(json("{'count':1,'update':{'type':7,'version':'2.1',"
                + "'title_value':' New version ','message':null}}"));
        assertEquals(PushType.APP_UPDATE, summary.update.type);
        assertEquals("2.1", summary.update.payload);
        assertEquals("New version", summary.update.title);
        assertNull(summary.update.message);
    }
}
