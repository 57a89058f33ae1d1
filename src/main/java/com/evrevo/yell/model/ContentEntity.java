/*
 * Base for content that has a target id, a timestamp and text.
 */
package com.evrevo.yell.model;

public abstract class ContentEntity extends BaseModel {

    public long targetId;
    public long timestamp;
    public String text;
}
