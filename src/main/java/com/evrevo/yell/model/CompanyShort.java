/*
 * Summary of a company as shown in lists, with counts, score, location and address fields. It
 * serves as a LoadAwareItem by exposing its id and a private loading flag that callers toggle.
 * getPoint turns the stored WGS coordinate into a map GeoPoint, and empty() gives a company whose
 * id is -1.
 */
package com.evrevo.yell.model;

import com.google.android.maps.GeoPoint;

import java.util.HashSet;

public class CompanyShort extends NamedEntity implements LoadAwareItem {
    public int reviewCount;
    public int photoCount;
    public float score;
    public WGS point;
    public String lastPhoto;
    public String address;
    public String city;
    public HashSet<Long> categoryIds;
    public boolean checkedIn;
    public boolean approvedOnAdd;
    public int distance;
    /**
     * Starts false and changes only through setLoading.
     */
    private boolean loading;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Null when no coordinate is stored, or when WGS.getGeoPoint rejects it.
     */
    public GeoPoint getPoint(){
        return point == null ? null : point.getGeoPoint();
    }

    /**
     * Every field except id keeps its default (null, 0 or false).
     */
    public static CompanyShort empty(){
        final CompanyShort cs = new CompanyShort();
        cs.id = -1L;
        return cs;
    }
}
