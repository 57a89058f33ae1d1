/*
 * Base for forms that attach photos to a company. The photo list always starts with a null entry
 * that acts as the add tile, and the form's tag holds the current company id. Tapping the add tile
 * opens a dialog whose buttons register this object as a media observer and start a picker or
 * camera activity for result. When a MediaReceiveObservable notifies, update unregisters this
 * observer and appends the returned Uri. setupView restores photos and the company id from the
 * saved Bundle, then loads or populates the company, and validateCompanyData turns the tag into
 * request parameters.
 */
package com.evrevo.yell.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrevo.yell.AppTab;
import com.evrevo.yell.MediaReceiveObservable;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.CompanyDetailed;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.image.PreviewArrayAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public abstract class PhotoFormViewResolver extends FormViewResolver<CompanyDetailed>
        implements Observer, AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
    protected final int photosViewId;
    protected final int companyNameId;
    /**
     * Built once in initViewInternal; each tap on the add tile creates a new dialog from it, and a
     * tap before initialisation is ignored.
     */
    private AlertDialog.Builder photoDialog;

    protected PhotoFormViewResolver(int viewId, int contentViewId, int cancelButtonId, int sendButtonId,
                                    int photosViewId, int companyNameId, AppTab targetTab) {
        super(viewId, contentViewId, cancelButtonId, sendButtonId, targetTab);
        this.photosViewId = photosViewId;
        this.companyNameId = companyNameId;
    }

    @Override
    protected void initViewInternal(ViewGroup view) {
        AdapterView photoList = (AdapterView) view.findViewById(photosViewId);
        photoList.setAdapter(createPhotoAdapter(Util.app(view)));
        photoList.setOnItemClickListener(this);
        // One listener serves all three buttons; onClick tells them apart by the `which` value.
        photoDialog = new AlertDialog.Builder(Util.app(view))
                .setTitle(R.string.add_photo_label)
                .setPositiveButton(R.string.select, this)
                .setNeutralButton(R.string.make_photo, this)
                .setNegativeButton(R.string.cancel_btn_msg, this);
    }

    @Override
    public void setupView(final ViewGroup view, Bundle state, CompanyDetailed data) {
        // The state Bundle is dereferenced without a check, so callers must always pass one.
        Parcelable[] photoUris = state.getParcelableArray("photos");
        AdapterView photoList = (AdapterView) view.findViewById(photosViewId);
        PreviewArrayAdapter adapter = (PreviewArrayAdapter) photoList.getAdapter();
        adapter.clear();
        // The null entry goes first so position 0 is always the add tile; restored parcels that
        // are not Uris are skipped.
        adapter.add(null);
        if (photoUris != null && photoUris.length >= 1) {
            for (Parcelable parcel : photoUris) {
                if (parcel instanceof Uri) {
                    adapter.add((Uri) parcel);
                }
            }
        }
        // A missing id reads as 0, and any id below 1 counts as no company, so neither the tag nor
        // a details request is set up.
        long companyId = state.getLong("companyId", 0);
        // The restored id becomes the form tag, so populating that company keeps the restored photos.
        if (companyId >= 1) {
            view.setTag(companyId);
        }
        if (data == null) {
            if (companyId >= 1) {
                // The fetch receives this resolver and the form, so the details can arrive later
                // than this call returns.
                YellRestApi.getInstance().loadCompanyDetails(companyId, this, view);
            }
        } else {
            populateView(data, view, false);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void populateViewInternal(CompanyDetailed company, ViewGroup view) {
        // Switching to another company empties the photo list, including the add tile, clears the
        // other fields and records the new id.
        if (getCompanyId(view) != company.id) {
            AdapterView photoList = (AdapterView) view.findViewById(photosViewId);
            ((PreviewArrayAdapter) photoList.getAdapter()).clear();
            cleanView(view);
            view.setTag(company.id);
        }
        TextView cmpName = (TextView) view.findViewById(companyNameId);
        cmpName.setText(company.name);
        // The url name rides on the name view's tag; validateCompanyData reads it back through
        // companyUrlNameHolderId.
        cmpName.setTag(company.urlName);
        AdapterView photoList = (AdapterView) view.findViewById(photosViewId);
        PreviewArrayAdapter adapter = (PreviewArrayAdapter) photoList.getAdapter();
        // Restores the add tile after a company switch emptied the list; if photos remain, nothing
        // is added.
        if (adapter.isEmpty()) {
            adapter.add(null);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        ArrayAdapter<Uri> adapter = (ArrayAdapter<Uri>) adapterView.getAdapter();
        Uri item = adapter.getItem(pos);
        // The null item is the add tile; tapping any real photo removes it from the list.
        if (item == null) {
            if (photoDialog != null) {
                AlertDialog dialog = photoDialog.create();
                // The owner activity must be set here because onClick recovers the YellActivity
                // from getOwnerActivity.
                dialog.setOwnerActivity(Util.app(adapterView));
                // The window attributes are copied before show and applied after it, giving a
                // full-width dialog whose height wraps its content.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.show();
                dialog.getWindow().setAttributes(lp);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        } else {
            adapter.remove(item);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only a MediaReceiveObservable carries the form view; any other observable is ignored and
        // this observer stays registered.
        ViewGroup currentView = observable instanceof MediaReceiveObservable ?
                ((MediaReceiveObservable) observable).currentView : null;
        if (currentView != null) {
            YellActivity app = Util.app(currentView);
            // The observer is removed on the first notification, so each picker launch delivers at
            // most one photo.
            app.removeMediaObserver(this);
            // A result arriving while another form is current is dropped, although the observer
            // has already been removed.
            if (currentView.getId() == viewId) {
                AdapterView photoList = (AdapterView) currentView.findViewById(photosViewId);
                ArrayAdapter<Uri> gAdapter = (ArrayAdapter<Uri>) photoList.getAdapter();
                // Anything other than a Uri, including null, is treated as a failed pick and
                // reported to the user.
                if (data instanceof Uri) {
                    gAdapter.add((Uri) data);
                    photoList.setVisibility(View.VISIBLE);
                } else {
                    app.showTextMessage(R.string.not_able_get_photo);
                }
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Depends on onItemClick having set the owner activity; a dialog without one would fail
        // here.
        YellActivity ctx = (YellActivity) ((AlertDialog) dialog).getOwnerActivity();
        dialog.dismiss();
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Registration happens before the activity starts so the result can reach update.
                ctx.addMediaObserver(this);
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent = Intent.createChooser(intent, ctx.getString(R.string.select));
                ctx.startActivityForResult(intent, 127);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                // Without a camera the button does nothing, and the negative button only
                // dismisses.
                if (ctx.hasCamera()) {
                    ctx.addMediaObserver(this);
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    ctx.startActivityForResult(intent, 255);
                }
                break;
        }
    }

    protected final long getCompanyId(ViewGroup form) {
        return Util.getLongFromTag(form);
    }

    protected final Map<String, Object> validateCompanyData(ViewGroup form, int companyUrlNameHolderId, int errorMessageId) {
        Map<String, Object> params;
        long companyId = getCompanyId(form);
        // An id below 1 shows the given error and returns null, so callers must treat null as
        // failed validation.
        if (companyId < 1) {
            Util.app(form).showTextMessage(errorMessageId);
            params = null;
        } else {
            params = new HashMap<String, Object>();
            params.put("companyId", companyId);
            params.put("companyUrlName", ((TextView) form.findViewById(companyUrlNameHolderId)).getTag());
        }
        return params;
    }

    protected abstract PreviewArrayAdapter createPhotoAdapter(YellActivity context);
}
