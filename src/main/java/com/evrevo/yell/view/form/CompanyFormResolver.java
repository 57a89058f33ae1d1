/*
 * Base class for company forms that combine text fields with a location picked on a map. It wires
 * a switcher between the map page (child 0) and the form page (child 1), and it collects the
 * shared fields into a parameter map before the subclass adds its own fields and validates them.
 * The chosen point travels through view tags. A map tap stores it on the map container; confirming
 * copies it to the open-map button and requests nearby addresses for the address spinner;
 * validateForm reads the button's tag. The lifecycle methods are final, so subclasses plug in only
 * through the abstract methods, and prepareCall turns the validated map into the request.
 */
package com.evrevo.yell.view.form;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.ViewAnimator;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.evrevo.yell.AppTab;
import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.map.MapAdapter;
import com.evrevo.yell.map.SinglePointOverlay;
import com.evrevo.yell.model.FromPoint;
import com.evrevo.yell.model.WGS;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.FormViewResolver;
import com.evrevo.yell.view.adapter.YellSpinnerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CompanyFormResolver<T> extends FormViewResolver<T> {

    protected CompanyFormResolver(int viewId, int resId,
                                  int backBtnId,
                                  int sendBtnId,
                                  AppTab tab,
                                  boolean sendAnonymous) {
        super(viewId, resId, backBtnId, sendBtnId, tab, sendAnonymous);
    }

    @Override
    protected final void initViewInternal(final ViewGroup view) {
        final ViewAnimator switcher = (ViewAnimator) view.findViewById(R.id.form_map_switcher);
        final ViewGroup mapContainer = (ViewGroup) view.findViewById(R.id.address_map_container);
        final View btnOpenMap = view.findViewById(R.id.open_map_btn);

        btnOpenMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                // Prefers the confirmed point on the button, then a point that was tapped but not
                // confirmed on the container.
                GeoPoint geoPoint = btn.getTag() instanceof GeoPoint
                        ? (GeoPoint) btn.getTag()
                        : mapContainer.getTag() instanceof GeoPoint
                        ? (GeoPoint) mapContainer.getTag() : null;
                boolean hasPoint = geoPoint != null;

                YellActivity ctx = Util.app(btn);
                // With no point, the map centres on the edition's coordinates, read from the
                // parallel arrays at the edition index. It adds no marker, and the map does not
                // open unless both values are positive.
                if (!hasPoint) {
                    int selIdx = getEditionIndex(view);
                    TypedArray lats = ctx.getResources().obtainTypedArray(R.array.edition_lats);
                    TypedArray lons = ctx.getResources().obtainTypedArray(R.array.edition_lons);
                    float lat = lats.getFloat(selIdx, 0),
                          lon = lons.getFloat(selIdx, 0);
                    // Both TypedArrays are recycled once the floats have been read.
                    lats.recycle();
                    lons.recycle();
                    if (lat > 0 && lon > 0) {
                        geoPoint = new WGS(lat, lon).getGeoPoint();
                    } else {
                        return;
                    }
                }
                MapView mapView = MapAdapter.populate(ctx, mapContainer, geoPoint, hasPoint);
                // A null map view leaves the switcher on the form page.
                if (mapView != null) {
                    if (hasPoint)
                        mapView.getOverlays().add(createPointOverlay(geoPoint, mapView.getContext()));

                    // On each tap, this overlay moves the existing marker or adds one, centres the
                    // map and stores the point on the container as an unconfirmed choice.
                    // Returning true consumes the tap.
                    mapView.getOverlays().add(new Overlay() {
                        @Override
                        public boolean onTap(GeoPoint gp, MapView mpv) {
                            List<Overlay> overlays = mpv.getOverlays();
                            boolean pointSet = false;
                            for (Overlay ov : overlays) {
                                if (!(ov instanceof SinglePointOverlay))
                                    continue;
                                SinglePointOverlay spo = (SinglePointOverlay) ov;
                                // Only a marker that already holds a GeoPoint is reused, so a
                                // repeated tap never stacks a second marker.
                                if (spo.getItem() instanceof GeoPoint) {
                                    spo.setItem(gp);
                                    pointSet = true;
                                    break;
                                }
                            }

                            if (!pointSet)
                                overlays.add(createPointOverlay(gp, mpv.getContext()));
                            mpv.getController().animateTo(gp);
                            mapContainer.setTag(gp);
                            return true;
                        }
                    });
                    switcher.setDisplayedChild(0);
                }
            }
        });

        view.findViewById(R.id.address_point_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pointBtn) {
                // Confirming returns to the form. If a point was tapped, it becomes the button
                // tag, which is what validateForm sends, and addresses near it are loaded.
                switcher.setDisplayedChild(1);

                if (mapContainer.getTag() instanceof GeoPoint) {
                    GeoPoint pin = (GeoPoint) mapContainer.getTag();
                    btnOpenMap.setTag(pin);
                    ApiCall call = new ApiCall(ApiMethod.GEO_ADDRESS);
                    call.addGeoPoint(pin);
                    // The spinner is the request's target: the form view's history node keeps
                    // the form's own data.
                    YellRestApi.getInstance().loadAddresses(call, new ContentViewPopulator<FromPoint>(viewId) {
                        @Override
                        public void populateView(FromPoint data, ViewGroup spinner, boolean cleanUp) {
                            // The spinner is shown only when the response lists at least one
                            // address.
                            populateListView(data.addresses, R.id.company_address_spinner, view, true);
                            toggle(view, R.id.company_address_spinner, !data.addresses.isEmpty());
                        }
                    }, (ViewGroup) view.findViewById(R.id.company_address_spinner));
                }
            }
        });

        view.findViewById(R.id.address_point_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View cancelBtn) {
                // Cancel does not copy the container tag to the button, so the tapped point is not
                // sent. The map still reopens on that point while the button has no tag.
                switcher.setDisplayedChild(1);
            }
        });

        Spinner addrSpinner = (Spinner) view.findViewById(R.id.company_address_spinner);
        addrSpinner.setAdapter(new YellSpinnerAdapter(Util.app(view)));

        // The subclass hook runs after all the shared wiring is in place.
        afterMapSwitcherInitialized(view);
    }

    @Override
    protected final void populateViewInternal(T object, ViewGroup view) {
        // After the subclass fills the fields, the form page (child 1) is shown.
        populateBeforeMapSwitcher(object, view);
        ((ViewAnimator)view.findViewById(R.id.form_map_switcher)).setDisplayedChild(1);
    }

    @Override
    protected final void cleanView(ViewGroup view) {
        clearText(view, R.id.company_name_field);
        clearText(view, R.id.company_phone_field);
        clearText(view, R.id.company_email_field);
        clearText(view, R.id.company_website_field);
        clearText(view, R.id.company_description_field);
        // Shared fields and geo state are cleared before the subclass clears its own fields.
        clearGeoControls(view);
        clearViewInternal(view);
    }

    @Override
    protected Map<String, Object> validateForm(ViewGroup form) {
        final Map<String,Object> p = new HashMap<String, Object>();
        //company name
        p.put("company_name", getText(form, R.id.company_name_field));
        //point
        Object gpObj = form.findViewById(R.id.open_map_btn).getTag();
        // Only the confirmed point from the button tag is sent; a point that was tapped but not
        // confirmed is not.
        boolean hasGeo = gpObj instanceof GeoPoint;
        if (hasGeo) {
            GeoPoint geoPoint = (GeoPoint) gpObj;
            p.put("geo_point", geoPoint);
        }
        //address
        Spinner sAddr = (Spinner) form.findViewById(R.id.company_address_spinner);
        final FromPoint.Address address = (sAddr.getSelectedItem() instanceof FromPoint.Address) ?
                (FromPoint.Address) sAddr.getSelectedItem(): null;
        // With no address selected, 0L is stored, and prepareCall skips it because it adds only
        // positive Long values.
        p.put("address_id", address == null ? 0L : address.id);
        //phone
        p.put("phone",   getText(form, R.id.company_phone_field));
        //email
        p.put("email",   getText(form, R.id.company_email_field));
        //website
        p.put("website", getText(form, R.id.company_website_field));
        //description
        p.put("desc",    getText(form, R.id.company_description_field));
        //form specific fields and validation
        int formErrorMsgId = fillAndValidate(form, p);
        // Subclasses return a message id to reject the form, or a value of 0 or below to accept
        // it.
        if (formErrorMsgId > 0) {
            Util.app(form).showTextMessage(formErrorMsgId);
            return null;
        }
        return p;
    }

    protected abstract int getEditionIndex(ViewGroup view);

    protected abstract void populateBeforeMapSwitcher(T data, ViewGroup view);

    protected abstract void afterMapSwitcherInitialized(ViewGroup view);

    protected abstract void clearViewInternal(ViewGroup view);

    protected abstract int fillAndValidate(ViewGroup form, Map<String,Object> p);

    protected abstract ApiMethod getRequestMethod();

    protected final void clearGeoControls(ViewGroup vg) {
        // Empties and hides the address spinner and drops both point tags, so the next map opening
        // falls back to the edition centre.
        populateListView(null, R.id.company_address_spinner, vg, true);
        toggle(vg, R.id.company_address_spinner, false);
        vg.findViewById(R.id.open_map_btn).setTag(null);
        vg.findViewById(R.id.address_map_container).setTag(null);
    }

    protected final boolean isBlank(Object value) {
        // Any value that is not a String, including null, counts as blank.
        return !(value instanceof String) || Util.isBlank((String)value);
    }

    protected final ApiCall prepareCall(Map<String,Object> data) {
        ApiCall call = new ApiCall(getRequestMethod());
        addStringParams(call, data);
        if (data.get("geo_point") instanceof GeoPoint) {
            call.addGeoPoint((GeoPoint) data.get("geo_point"));
        }
        // Ids (address_id, edition_id) and the closed flag are not strings, so they are added here.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // Example: address_id 0L is skipped, 1234L is sent as "1234", Boolean.TRUE is sent as
            // "1", and FALSE is skipped.
            if (entry.getValue() instanceof Long && (Long) entry.getValue() > 0) {
                call.addParam(entry.getKey(), "" + entry.getValue());
            } else if (Boolean.TRUE.equals(entry.getValue())) {
                call.addParam(entry.getKey(), "1");
            }
        }
        return call;
    }

    protected final long getAddressId(Map<String,Object> p) {
        // A missing value, or one that is not a Long, reads as 0.
        return (p.get("address_id") instanceof Long) ? (Long) p.get("address_id"): 0;
    }

    /**
     * Builds a marker overlay whose item is an OverlayItem at the point with an empty title and
     * snippet.
     */
    private static SinglePointOverlay<GeoPoint> createPointOverlay(GeoPoint point,
                                                                   Context ctx) {
        SinglePointOverlay<GeoPoint> pointOverlay =
                new SinglePointOverlay<GeoPoint>(ctx) {
                    @Override
                    protected OverlayItem createItem(GeoPoint item) {
                        return new OverlayItem(item, "", "");
                    }
                };
        pointOverlay.setItem(point);
        return pointOverlay;
    }
}
