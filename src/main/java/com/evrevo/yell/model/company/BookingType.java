/*
 * Maps each booking kind to a small icon drawable and finds a kind from a server string, ignoring
 * case, so "phone" and "PHONE" both give PHONE.
 */
package com.evrevo.yell.model.company;

import com.evrevo.common.CommonUtils;
import com.evrevo.yell.R;

public enum BookingType {
    BOOK(R.drawable.ru_yell_ic_book_table_small),
    PHONE(R.drawable.ru_yell_ic_book_phone_small),
    APPOINT(R.drawable.ru_yell_ic_book_doctor_small);

    public final int resId;

    BookingType(int resId) {
        this.resId = resId;
    }

    /**
     * Returns null for a blank name or for a name that matches no constant.
     */
    public static BookingType findByName(String name) {
        if (!CommonUtils.isBlank(name)) {
            for (BookingType bt : values()) {
                if (bt.name().equalsIgnoreCase(name)) {
                    return bt;
                }
            }
        }
        return null;
    }
}
