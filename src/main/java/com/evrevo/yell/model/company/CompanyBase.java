/*
 * Shared base for company models: description, score, counts, distance, flags, coordinates and
 * main category, on top of the CompanyInfo identity fields. fillFromJson reads these fields from
 * JSON for subclasses and reports whether the object is usable. The copy constructor moves the
 * same fields between subclasses, as CompanySummary does from a Company. getLatLng builds the map
 * position lazily from the stored coordinates and caches it.
 */
package com.evrevo.yell.model.company;

import com.google.android.gms.maps.model.LatLng;
import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.model.BaseModel;
import com.evrevo.yell.model.Category;
import com.evrevo.yell.model.NamedEntity;

import org.json.JSONObject;

public abstract class CompanyBase extends CompanyInfo {

    public String description;
    public float score;
    public int reviewCount;
    public int photoCount;
    public int distance;
    public boolean specialMapMarker;
    public boolean closed;

    private double latitude;
    private double longitude;
    /**
     * Transient, so a serialized copy loses the cached LatLng; getLatLng rebuilds it from the
     * latitude and longitude, which are kept.
     */
    private transient LatLng location;

    public Category mainCategory;

    public CompanyBase() {
        latitude = 0.0;
        longitude = 0.0;
    }

    /**
     * Copies the scalar fields and shares the same mainCategory reference; the cached location is
     * not copied and is rebuilt on demand.
     */
    protected CompanyBase(CompanyBase c) {
        super(c);

        this.description = c.description;
        this.score = c.score;
        this.photoCount = c.photoCount;
        this.reviewCount = c.reviewCount;
        this.distance = c.distance;
        this.specialMapMarker = c.specialMapMarker;
        this.closed = c.closed;
        this.mainCategory = c.mainCategory;

        this.latitude = c.latitude;
        this.longitude = c.longitude;
    }

    protected static boolean fillFromJson(CompanyBase c, JSONObject json) {
        return fillFromJson(c, json, true);
    }

    /**
     * An id below 1 always rejects the object. A missing localized name rejects it when
     * hasIdOrError is true; otherwise the object is kept with id 0 and its raw JSON is logged
     * under "COMPANY ERROR".
     */
    protected static boolean fillFromJson(CompanyBase c, JSONObject json, boolean hasIdOrError) {
        if (hasIdOrError && NamedEntity.hasIdOrName(json)) {
            return false;
        }

        // A missing id is read as 0, which then fails the id < 1 check.
        long id = ArrayUtils.isMissing(json, "id") ? 0 : json.optLong("id");
        if (id < 1) {
            return false;
        }

        JSONObject json_name = BaseModel.hasField(json, "name") ? null : json.optJSONObject("name");
        String name = null;
        if (json_name != null) {
            name = BaseModel.getLocalizedName(json_name);
        }

        if (name == null) {
            if (hasIdOrError) {
                return false;
            } else {
                c.id = 0;
                CommonUtils.logErrorByTag("COMPANY ERROR", json.toString());
            }
        } else {
            c.id = id;
            c.name = BaseModel.stripHtml(name);
        }

        if (!BaseModel.hasField(json, "edition_id")) {
            c.editionId = json.optLong("edition_id");
        }
        c.closed = json.optBoolean("is_closed");

        // The slug defaults to the display name. When the English branch runs, the slug becomes
        // upper case and each character other than a letter, digit or underscore is replaced by
        // "_", so "Cafe Roma-1" becomes "CAFE_ROMA_1".
        c.slug = c.name;
        if (!BaseModel.hasField(json_name, "en")) {
            c.slug = ArrayUtils.getString(json_name, "en", true).toUpperCase().replaceAll("[^_0-9A-Za-z]", "_");
        }

        c.address = BaseModel.getLocalizedName(json.optJSONObject("address"));
        // Coordinates stay at 0,0 when "wgs" yields no point.
        LatLng gpsCoords = ArrayUtils.getLatLng(json.optJSONObject("wgs"));
        if (gpsCoords != null) {
            c.latitude = gpsCoords.latitude;
            c.longitude = gpsCoords.longitude;
        }

        c.mainCategory = Category.fromJson(json.optJSONObject("main_category"));
        if (c.mainCategory != null) {
            // categoryName holds the category's urlName; getCategoryName returns the display name
            // instead.
            c.categoryName = c.mainCategory.urlName;
        }

        // org.json's optDouble returns NaN for a missing key, so score can be NaN.
        c.score = (float) json.optDouble("score");
        c.reviewCount = json.optInt("review_count");
        c.photoCount = json.optInt("photo_count");
        c.distance = json.optInt("distance");
        c.specialMapMarker = json.optBoolean("specialMapMarker");
        c.canPostStickers = json.optBoolean("can_post_stickers");
        return true;
    }

    public LatLng getLatLng() {
        if (location == null && latitude != Double.NaN && longitude != Double.NaN) {
            // The point 0,0 is treated as no location, and null is returned; once a LatLng is
            // built, it is cached for later calls.
            if (latitude != 0 || longitude != 0) {
                location = new LatLng(latitude, longitude);
            }
        }
        return location;
    }

    public String getCategoryName() {
        // Returns an empty string, not null, when there is no category or its name is blank.
        return (mainCategory != null && !CommonUtils.isBlank(mainCategory.name)) ? mainCategory.name : "";
    }
}
