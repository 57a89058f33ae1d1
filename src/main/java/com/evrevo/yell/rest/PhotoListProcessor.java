/*
 * Maps each item of a photo list response to a Photo. The static getPhotoFromJson lets other
 * classes in the package parse single photos the same way.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.Util;
import com.evrevo.yell.model.Photo;

import java.util.List;

import org.json.JSONObject;

public class PhotoListProcessor extends RestResultListRequest<Photo>{

    /**
     * Package-private and never appending.
     */
    PhotoListProcessor(ContentViewPopulator<List<Photo>> resolver, ViewGroup target) {
        super(resolver, target, false);
    }

    @Override
    protected Photo processItem(JSONObject json) {
        return getPhotoFromJson(json);
    }

    static Photo getPhotoFromJson(JSONObject json) {
        Photo photo = new Photo();

        // Missing photo or preview give empty strings, the default of optString.
        photo.image = json.optString("photo");
        photo.preview = json.optString("preview");
        photo.targetName = getTrimmed(json, "title");
        // The target id is read only when the title is not blank; a photo without a title gets
        // target id 0.
        photo.targetId = Util.isBlank(photo.targetName) ? 0 : json.optLong("targetid");

        return photo;
    }
}
