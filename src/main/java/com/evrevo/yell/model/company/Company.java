/*
 * Builds a full company record from JSON by first running the shared base fill; when that step
 * rejects the object, fromJson returns null. After that it reads phones, reviews, photos (falling
 * back to video thumbnails), working-hours ranges, custom fields, deep links, a cleaned
 * description, an advertised company and booking contacts. Booking groups the chosen booking phone
 * and link with their partner values. DeepLink pairs a localized name with a Latin-letter form and
 * a URL. getPhoto exposes the first photo so that summaries and parcelables can show it.
 */
package com.evrevo.yell.model.company;

import android.text.Html;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.i.Converter;
import com.evrevo.yell.model.BaseModel;
import com.evrevo.yell.model.CustomField;
import com.evrevo.yell.model.NamedEntity;
import com.evrevo.yell.model.Photo;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.WorkingHours;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Company extends CompanyBase {

    public String url;
    public ArrayList<String> phones;
    public String link;
    public boolean bookmarked;
    public boolean canEditCustomFields;
    public boolean approved;

    /**
     * Set only when the JSON has a non-blank book phone, appoint phone or book link; otherwise it
     * stays null.
     */
    public Booking booking;

    public String adStat;

    public CompanySummary adCompany;

    public ArrayList<CustomField> customFields;
    public ArrayList<WorkingHours> workingHours;
    public ArrayList<DeepLink> deepLinks;
    public ArrayList<Photo> photos;

    /**
     * Final and created empty, so it is never null; fromJson fills this same list in place.
     */
    public final ArrayList<Review> reviews = new ArrayList<>();

    public static Company fromJson(JSONObject json) {
        Company c = new Company();
        // The base fill sets id, name, address, coordinates and the other shared fields; if it
        // returns false the whole object is dropped.
        if (fillFromJson(c, json)) {
            JSONArray phones = json.optJSONArray("phones");
            // Blank entries are skipped and the rest are trimmed, so ["  12 ", ""] gives ["12"];
            // when the array is empty, phones stays null.
            if (!ArrayUtils.isEmptyArray(phones)) {
                c.phones = new ArrayList<>(phones.length());
                for (int i = 0; i < phones.length(); i++) {
                    String phone = phones.optString(i);
                    if (!CommonUtils.isBlank(phone)) {
                        c.phones.add(phone.trim());
                    }
                }
            }

            JSONObject reviews = BaseModel.hasField(json, "reviews") ? null : json.optJSONObject("reviews");
            if (reviews != null) {
                // Each review object is converted with Review.fromJsonDefault and added to the
                // final reviews list.
                ArrayUtils.fillList(c.reviews, reviews, new Converter<JSONObject, Review>() {
                    @Override
                    public Review apply(JSONObject value) {
                        return Review.fromJsonDefault(value, false);
                    }
                });
            }

            // Photos take precedence; videos are converted as thumbnails into the same list only
            // when the "photos" pass added nothing.
            if (!BaseModel.hasField(json, "photos") || !BaseModel.hasField(json, "videos")) {
                c.photos = new ArrayList<>();
                ArrayUtils.fillList(c.photos, json, "photos", new Converter<JSONObject, Photo>() {
                    @Override
                    public Photo apply(JSONObject value) {
                        return Photo.fromJson(value);
                    }
                });
                if (c.photos.isEmpty()) {
                    ArrayUtils.fillList(c.photos, json, "videos", new Converter<JSONObject, Photo>() {
                        @Override
                        public Photo apply(JSONObject value) {
                            return Photo.fromThumbnail(value);
                        }
                    });
                }
            }

            JSONArray workingHours = BaseModel.hasField(json, "working_hours") ? null : json.optJSONArray("working_hours");
            if (!ArrayUtils.isEmptyArray(workingHours)) {
                c.workingHours = new ArrayList<>();
                // Each working-hours entry becomes one WorkingHours with its open-day flags and
                // its opening and closing time.
                for (int i = 0; i < workingHours.length(); i++) {
                    JSONObject whJson = workingHours.optJSONObject(i);
                    WorkingHours wh = new WorkingHours();
                    // A missing "days" array leaves every openDays flag false.
                    JSONArray days = whJson.optJSONArray("days");
                    for (int d = 0; days != null && d < days.length(); d++) {
                        int day = days.optInt(d);
                        // Days are 1-based: day 1 sets openDays[0]. Zero, negative and out-of-range
                        // values are skipped.
                        if (day > 0 && day <= wh.openDays.length) {
                            wh.openDays[day - 1] = true;
                        }
                    }

                    // times are seconds since midnight; a full day wraps to 00:00
                    int start = whJson.optInt("start_time");
                    int end = whJson.optInt("end_time");
                    // Example: 34200 gives openHour 9 and openMinute (34200 - 32400) / 60 = 30,
                    // that is 09:30; leftover seconds under a minute are dropped, and 86400
                    // becomes 00:00.
                    if (start == 24 * 3600) {
                        wh.openHour = wh.openMinute = 0;
                    } else {
                        wh.openHour = start / 3600;
                        wh.openMinute = (start - wh.openHour * 3600) / 60;
                    }
                    // Closing times are converted the same way: 79200 gives 22:00 and 86400 wraps
                    // to 00:00.
                    if (end == 24 * 3600) {
                        wh.closeHour = wh.closeMinute = 0;
                    } else {
                        wh.closeHour = end / 3600;
                        wh.closeMinute = (end - wh.closeHour * 3600) / 60;
                    }

                    c.workingHours.add(wh);
                }
            }

            // Custom fields and deep links are both built by ArrayUtils.parseList with the
            // converters given here.
            c.customFields = ArrayUtils.parseList(json, "customfields", new Converter<JSONObject, CustomField>() {
                @Override
                public CustomField apply(JSONObject value) {
                    return CustomField.fromJson(value);
                }
            });

            c.deepLinks = ArrayUtils.parseList(json, "deeplinks", new Converter<JSONObject, DeepLink>() {
                @Override
                public DeepLink apply(JSONObject value) {
                    // A deep-link object that is null or has a blank "url" converts to null
                    // instead of a DeepLink.
                    return value == null || CommonUtils.isBlank(ArrayUtils.getString(value, "url")) ? null : new DeepLink(value);
                }
            });

            if (!BaseModel.hasField(json, "description")) {
                c.description = BaseModel.getLocalizedName(json.optJSONObject("description"));
            }
            // Cleanup runs on any description, including one already set by the base fill.
            if (c.description != null) {
                // Runs of tabs become one space. HTML is decoded only when entity markers appear.
                // Any "&amp;" still left after decoding becomes "&", so "&amp;amp;" ends as "&".
                c.description = c.description.replaceAll("\t+", " ").trim();
                if (c.description.contains("&#") || c.description.contains("&amp")) {
                    c.description = Html.fromHtml(c.description).toString().replace("&amp;", "&");
                }
            }

            if (!BaseModel.hasField(json, "url")) {
                c.url = ArrayUtils.getString(json, "url");
            }

            if (!BaseModel.hasField(json, "ad_company")) {
                c.adCompany = CompanySummary.fromJson(json.optJSONObject("ad_company"));
            }
            c.adStat = ArrayUtils.getString(json, "ad_stat");

            String bookPhone = ArrayUtils.getString(json, "book_phone");
            String appointPhone = ArrayUtils.getString(json, "appoint_phone");
            String bookLink = ArrayUtils.getString(json, "book_link");
            boolean hasBookPhone = !CommonUtils.isBlank(bookPhone);
            boolean hasAppointPhone = !CommonUtils.isBlank(appointPhone);
            boolean hasBookLink = !CommonUtils.isBlank(bookLink);
            boolean appointOnline = json.optBoolean("appoint_online");
            // A booking is created only from a contact value; appoint_online on its own does not
            // create one.
            if (hasBookPhone || hasAppointPhone || hasBookLink) {
                c.booking = new Booking();
                // A book phone wins over an appoint phone. Only a book phone or a book link sets
                // enabled, so a booking built from an appoint phone plus appoint_online stays
                // disabled.
                if (hasBookPhone) {
                    c.booking.phone = bookPhone;
                    c.booking.phonePartner = ArrayUtils.getString(json, "book_phone_partner");
                    c.booking.enabled = true;
                } else if (hasAppointPhone) {
                    c.booking.phone = appointPhone;
                    c.booking.phonePartner = ArrayUtils.getString(json, "appoint_phone_partner");
                }

                if (hasBookLink) {
                    c.booking.bookingLink = bookLink;
                    c.booking.linkPartner = ArrayUtils.getString(json, "book_link_partner");
                    c.booking.enabled = true;
                } else if (appointOnline) {
                    // With no book link, the online-appointment flag stores the literal string
                    // "true" as bookingLink rather than a URL.
                    c.booking.bookingLink = Boolean.TRUE.toString();
                    c.booking.linkPartner = ArrayUtils.getString(json, "appoint_online_partner");
                }
            }

            c.link = ArrayUtils.getString(json, "link");
            c.bookmarked = json.optBoolean("bookmarked");
            c.canEditCustomFields = json.optBoolean("can_edit_customfields");
            c.approved = json.optBoolean("approved");

            return c;
        }

        return null;
    }

    @Override
    public Photo getPhoto() {
        // Null when photos is null or empty; otherwise the first photo, which is also what
        // CompanySummary keeps as lastPhoto.
        return CommonUtils.isEmptyCollection(photos) ? null : photos.get(0);
    }

    /**
     * Serializable holder for booking contacts; enabled is true only when a book phone or book
     * link was present.
     */
    public static class Booking implements Serializable {
        public boolean enabled;
        public String phone;
        public String bookingLink;
        public String phonePartner;
        public String linkPartner;
    }

    /**
     * Named deep link whose latinName is always set, falling back to "unknown".
     */
    public static class DeepLink extends NamedEntity {

        public final String latinName;
        public final String url;

        /**
         * name is the localized "name" object. latinName is its "en" field, else its transliterated
         * "ru" field, else "unknown".
         */
        public DeepLink(JSONObject json) {
            JSONObject item = json.optJSONObject("name");
            this.name = getLocalizedName(item);

            // When the "name" object is absent, latinName is "unknown" and name comes from
            // getLocalizedName with null.
            if (item != null) {
                String latinName = ArrayUtils.getString(item, "en");
                if (CommonUtils.isBlank(latinName)) {
                    latinName = ArrayUtils.getString(item, "ru");
                    latinName = CommonUtils.transliterate(latinName);
                }

                if (CommonUtils.isBlank(latinName)) {
                    latinName = "unknown";
                }
                this.latinName = latinName.trim();
            } else {
                this.latinName = "unknown";
            }

            this.url = ArrayUtils.getString(json, "url");
        }
    }
}
