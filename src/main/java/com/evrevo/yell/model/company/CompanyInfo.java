/*
 * Minimal company identity (id, name, address, slug, category name, edition id and sticker
 * permission) shared by the full, summary and parcelable models. Each subclass decides where its
 * single photo comes from.
 */
package com.evrevo.yell.model.company;

import com.evrevo.yell.model.NamedEntity;
import com.evrevo.yell.model.Photo;

public abstract class CompanyInfo extends NamedEntity {

    public String address;
    public String slug;
    public String categoryName;
    public long editionId;

    public boolean canPostStickers;

    public CompanyInfo() {
    }

    /**
     * Copies only the identity fields; subclass data such as the photo is handled by each
     * subclass.
     */
    protected CompanyInfo(CompanyInfo c) {
        this.id = c.id;
        this.name = c.name;
        this.address = c.address;
        this.slug = c.slug;
        this.categoryName = c.categoryName;
        this.editionId = c.editionId;
        this.canPostStickers = c.canPostStickers;
    }

    public abstract Photo getPhoto();
}
