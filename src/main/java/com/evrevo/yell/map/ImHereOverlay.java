/*
 * Shows the user's own location on the map and answers a tap on it with a message dialog whose
 * single button only dismisses it, shown through the activity.
 */
package com.evrevo.yell.map;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.evrevo.yell.R;
import com.evrevo.yell.YellActivity;

public class ImHereOverlay extends MyLocationOverlay {
    private final YellActivity ctx;

    public ImHereOverlay(YellActivity context, MapView mapView) {
        super(context, mapView);
        ctx = context;
    }

    @Override
    protected boolean dispatchTap() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(ctx).setMessage(R.string.im_here_message)
                .setNeutralButton(R.string.ok_btn_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        ctx.showAlertDialog(dialog);
        // Returning true marks the tap as handled.
        return true;
    }
}
