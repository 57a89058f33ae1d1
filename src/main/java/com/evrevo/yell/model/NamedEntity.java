/*
 * Base for entities with an id and a name. It has a factory for plain instances and helpers that
 * fill the id and name from JSON, where the name may be a plain string or an object of localized
 * strings.
 */
package com.evrevo.yell.model;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;

import org.json.JSONObject;

/**
 * An simple entity with a name (probably localized).
 */
public abstract class NamedEntity extends BaseModel {

    public String name;

    public static NamedEntity create(long id, String name) {
        return new NamedEntityImpl(id, name);
    }

    public static void fillFrom(NamedEntity target, JSONObject json) {
        // When the id or the name is reported missing, the target is left unchanged.
        if (hasIdOrName(json)) {
            return;
        }
        // A name given as an object is resolved through getLocalizedName. Otherwise the raw string
        // is used.
        final JSONObject localizedNames = json.optJSONObject("name");
        target.id = json.optLong("id");
        target.name = localizedNames == null ? ArrayUtils.getString(json, "name") : getLocalizedName(localizedNames);
    }

    public static boolean hasIdOrName(JSONObject json) {
        return hasField(json, "id") || hasField(json, "name");
    }

    protected static String getTrimmedString(JSONObject json, String fieldName) {
        final String s = ArrayUtils.getString(json, fieldName);
        // Blank or absent values become an empty string instead of null.
        return CommonUtils.isBlank(s) ? "" : s.trim();
    }

    /**
     * Wraps this entity in a {@link ParcelableNamedEntity}.
     */
    public ParcelableNamedEntity toParcelable() {
        return new ParcelableNamedEntity(this);
    }

    @Override
    public final String toString() {
        return name == null ? "" : name;
    }

    private static class NamedEntityImpl extends NamedEntity {
        private NamedEntityImpl() {
        }

        private NamedEntityImpl(long id, String name) {
            this.id = id;
            this.name = name;
        }

    }
}
