/*
 * Parcelable named entity with a selected flag, used to turn a custom field and its values into a
 * list whose entries can be selected.
 */
package com.evrevo.yell.model;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class CompanyCustomfieldValue extends ParcelableNamedEntity
{
    public boolean selected;

    public static final Creator<CompanyCustomfieldValue> CREATOR = new Creator<CompanyCustomfieldValue>() {
        @Override
        public CompanyCustomfieldValue createFromParcel(Parcel source) {
            return new CompanyCustomfieldValue(source);
        }

        @Override
        public CompanyCustomfieldValue[] newArray(int size) {
            return new CompanyCustomfieldValue[size];
        }
    };

    public CompanyCustomfieldValue(NamedEntity entity) {
        super(entity);
    }

    public CompanyCustomfieldValue(Parcel source) {
        super(source);

        // Read after the superclass's id and name, in the same order writeToParcel writes them; a
        // byte of 1 means selected.
        selected = source.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeByte(selected ? (byte)1 : 0);
    }

    /**
     * Puts the custom field itself first, already selected, then one unselected entry for each of
     * its values. For example, a field with two values gives three entries, and only index 0 is
     * selected.
     */
    public static List<CompanyCustomfieldValue> buildValues(CustomField customfield)
    {
        List<CompanyCustomfieldValue> customfieldValues = new ArrayList<>();
        CompanyCustomfieldValue value = new CompanyCustomfieldValue(customfield);
        value.selected = true;
        customfieldValues.add(value);

        for (NamedEntity namedEntity : customfield.values)
        {
            customfieldValues.add(new CompanyCustomfieldValue(namedEntity));
        }

        return customfieldValues;
    }
}
