/*
 * Tag that can also hand back its data as a JSON string.
 */
package com.evrevo.yell.contract;

import com.evrevo.common.i.Tag;

public interface JsonSource extends Tag {
    String getJson();
}
