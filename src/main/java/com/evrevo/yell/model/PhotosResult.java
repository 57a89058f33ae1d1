/*
 * Result of saving photos. validatePhotos checks the shape of the response, and fromJson reads the
 * company id, the company name and the number of photos added, while keeping the whole response as
 * a JSON string.
 */
package com.evrevo.yell.model;

import com.evrevo.yell.R;
import com.evrevo.yell.contract.JsonSource;
import com.evrevo.common.ArrayUtils;
import com.evrevo.common.task.TaskError;

import org.json.JSONObject;

public class PhotosResult extends CompanyBase implements JsonSource {

    public int photosAdded;

    private final String json;

    private PhotosResult(JSONObject json) {
        // Stored as a string when the object is built, so later changes to the JSONObject do not
        // show up in getJson.
        this.json = json.toString();
    }

    public static TaskError validatePhotos(JSONObject json) {
        // Returns an error when either company or photos_added is missing, and null otherwise.
        return ArrayUtils.isMissing(json, "company") || ArrayUtils.isMissing(json, "photos_added") ? new TaskError(R.string.ru_yell_error_saving_photos) : null;
    }

    public static PhotosResult fromJson(JSONObject json) {
        PhotosResult result = new PhotosResult(json);
        if (!ArrayUtils.isMissing(json, "company")) {
            JSONObject companyJson = json.optJSONObject("company");
            result.companyId = companyJson.optLong("id");
            result.companyName = ArrayUtils.getLocalizedString(companyJson.optJSONObject("name"), "ru", "en");
        }

        result.photosAdded = json.optInt("photos_added");
        return result;
    }

    @Override
    public String getJson() {
        return this.json;
    }
}
