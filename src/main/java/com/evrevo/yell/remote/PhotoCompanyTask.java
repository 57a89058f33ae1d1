/*
 * Turns a photo list response into a PhotoCollection, reporting error results through
 * errorResultOf.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.i.Converter;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.model.Photo;
import com.evrevo.yell.model.PhotoCollection;
import com.evrevo.yell.model.company.CompanySummary;
import com.evrevo.yell.model.user.User;

import org.json.JSONObject;

public class PhotoCompanyTask extends ApiLoaderTask {

  public PhotoCompanyTask(RequestListener listener,
                          ApiRequest request) {
    super(listener, request);
  }

  @Override
  protected TaskError checkError(JSONObject result) {
    // Only the shared error result is checked; this task adds no checks of its own.
    return errorResultOf(result);
  }

  @Override
  protected Object parseData(JSONObject result) {
    return validateResponse(result);
  }

  /**
   * Each item is converted with Photo.fromJson. Company and user stay at their PhotoCollection
   * defaults unless the response carries them.
   */
  protected PhotoCollection validateResponse(JSONObject result) {
    PhotoCollection collection = new PhotoCollection();
    // Items are filled through ArrayUtils.fillList, with Photo.fromJson as the converter for each
    // element.
    ArrayUtils.fillList(collection.items, result, new Converter<JSONObject, Photo>() {
      @Override
      public Photo apply(JSONObject dataItem) {
        return Photo.fromJson(dataItem);
      }
    });
    if (!hasKey(result, "company")) {
      collection.company =
          CompanySummary.fromJson(result.optJSONObject("company"));
    }
    if (!hasKey(result, "user")) {
      collection.user = User.parse(result.optJSONObject("user"));
    }
    return collection;
  }
}
