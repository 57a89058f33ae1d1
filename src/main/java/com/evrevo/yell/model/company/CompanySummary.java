/*
 * Lighter company model holding the base fields plus the last photo, check-in state, ad data and
 * partner booking type. It is parsed from JSON through the base fill step, or derived from a full
 * Company by copying the base fields and taking that company's first photo.
 */
package com.evrevo.yell.model.company;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.model.Photo;

import org.json.JSONObject;

public class CompanySummary extends CompanyBase {

    public Photo lastPhoto;
    public boolean hasReview;
    public String reviewText;

    public boolean checkedIn;

    public boolean isAd;
    public String adStat;
    public BookingType partnerType;

    public CompanySummary() {
    }

    public CompanySummary(Company company) {
        super(company);

        if (!CommonUtils.isEmptyCollection(company.photos)) {
            lastPhoto = company.photos.get(0);
        }
    }
    
    public static CompanySummary fromJson(JSONObject json) {
        return fromJson(json, true);
    }
    
    /**
     * Passing false lets entries without a name through, kept with id 0 as the base fill allows;
     * entries the base fill rejects give null.
     */
    public static CompanySummary fromJson(JSONObject json, boolean hasIdOrError) {
        CompanySummary c = new CompanySummary();
        if (fillFromJson(c, json, hasIdOrError)) {
            JSONObject jsonPhoto = json.optJSONObject("last_photo");
            c.lastPhoto = Photo.fromJson(jsonPhoto);

            c.checkedIn = json.optBoolean("checked_in");

            c.isAd = json.optBoolean("is_ad");
            // Review text and ad stat are read only for ads; for other entries both stay null.
            if (c.isAd) {
                c.reviewText = stripHtml(getLocalizedName(json.optJSONObject("review_text")));
                c.adStat = ArrayUtils.getString(json, "ad_stat");
            }

            // A blank or unknown partner_type gives null.
            c.partnerType = BookingType.findByName(ArrayUtils.getString(json, "partner_type"));
            return c;
        }
        return null;
    }

    @Override
    public Photo getPhoto() {
        return lastPhoto;
    }

    public String getPhotoLabel() {
        // Prefers the preview URL, falls back to the full photo URL when the preview is blank, and
        // returns null when there is no photo.
        return lastPhoto != null ? CommonUtils.isBlank(lastPhoto.previewUrl) ? lastPhoto.photoUrl : lastPhoto.previewUrl : null;
    }
}
