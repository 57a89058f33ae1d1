/*
 * Binds the location service in onCreate and the image loading service in onStart. Each binder is
 * kept once connected and serves location, accuracy and image loading to subclasses. This activity
 * is the single ServiceConnection for both bindings, so onServiceConnected tells them apart by
 * binder type and onServiceDisconnected by service class name. onDestroy drops both binders and
 * unbinds. The Play Services check shows its error dialog at most once per activity instance, and
 * the GCM client is created only when the services are available.
 */
package com.evrevo.common.app;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.image.ImageLoadService;
import com.evrevo.common.i.ImageServiceConnection;
import com.evrevo.yell.R;
import com.evrevo.yell.YellLocationService;

/**
 * Base activity with common extensions like Location and Image service bindings,
 * google play services checks etc
 * @see YellLocationService, ImageLoadService
 *
 */
public abstract class BaseActivity extends AppCompatActivity implements ServiceConnection, 
    ImageServiceConnection
{
    
    /**
     * Handles the dialog's OK button. It dismisses the dialog first, then sends the resolution
     * intent when there is one. A failure to send is logged rather than thrown.
     */
    private static class PlayServicesClickListener implements android.content.DialogInterface.OnClickListener {
        private final PendingIntent intent;
        
        PlayServicesClickListener(PendingIntent intent) {
            this.intent = intent;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            try {
                if (intent != null) intent.send();
            } catch (Exception e) {
                CommonUtils.logErrorWithThrowable(this, e, "CAN'T LAUNCH GOOGLE PLAY SERVICES INTENT");
            }
        }
    }
    
    /**
     * Set when the error dialog is first shown and never reset, so later failed checks return
     * false without a dialog.
     */
    private boolean playServicesDialogShown;
    private com.google.android.gms.gcm.GoogleCloudMessaging playServicesClient;
    private ImageLoadService.ServiceBinder imageLoadBinder;
    private YellLocationService.LocationBinder locationBinder;
    
    protected void onConfigApplied(Configuration config, boolean isUIThread) {}
    
    /**
     * Show google play services error dialog if required
     * @param showDialog show the error dialog (only once) when services are unavailable
     * @return true if google play services available
     */
    public final boolean checkPlayServices(boolean showDialog) {
        return checkPlayServices(showDialog, 0);
    }
    
    /**
     * A messageResId of 0 selects the default message about missing maps. The method returns true
     * only for SUCCESS and false in every other case, whether or not a dialog was shown.
     */
    public final boolean checkPlayServices(boolean showDialog, int messageResId) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int errId = availability.isGooglePlayServicesAvailable(this);
        if (errId == ConnectionResult.SUCCESS) return true;
        if (!showDialog || playServicesDialogShown) return false;
        playServicesDialogShown = true;
        
        PendingIntent launchIntent = null;
        // Only a user-resolvable error gets a launch intent. For other errors the OK button only
        // dismisses the dialog.
        if (availability.isUserResolvableError(errId)) {
            launchIntent = availability.getErrorResolutionPendingIntent(this, errId, 0);
        }
        
        AlertDialog playServicesErrorDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.ru_yell_error)
            .setMessage(messageResId==0?R.string.ru_yell_no_google_maps:messageResId)
            .setPositiveButton(R.string.ru_yell_ok, new PlayServicesClickListener(launchIntent))
            .create();
        
        playServicesErrorDialog.setOwnerActivity(this);
        playServicesErrorDialog.show();
        return false;
    }
    
    /**
     * Init google play services google cloud messaging component
     * @param playServicesErrorMessageResId optional error message resource
     */
    protected final void initGcm(int playServicesErrorMessageResId) {
        // The client is created at most once. If the services are missing, it stays null and later
        // calls check again, but the dialog will not appear a second time.
        if (playServicesClient == null && checkPlayServices(true, playServicesErrorMessageResId)) {
            playServicesClient = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this);
        }
    }
    
    @Override
    public final ImageLoadService.ServiceBinder getBinder() {
        return imageLoadBinder;
    }
    /**
     * @return last known location
     */
    public final LatLng getLocation() {
        // Null until the location service connects, and again after onDestroy or a disconnect.
        return locationBinder != null? locationBinder.getLocation():null;
    }
    
    /**
     * @return accuracy of last location
     */
    public final int getLocationRadius() {
        // 0 while no location binder is connected.
        return locationBinder != null? locationBinder.getAccuracy():0;
    }
    
    protected final com.google.android.gms.gcm.GoogleCloudMessaging getPlayServicesClient() {
        return playServicesClient;
    }
    
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration callbacks arrive on the main thread, so isUIThread is passed as true.
        onConfigApplied(newConfig, true);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        bindService(new Intent(this, YellLocationService.class), this, BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onDestroy() {
        // Both binders are cleared before unbinding, so the getters return null or 0 during
        // teardown.
        locationBinder = null; imageLoadBinder = null;
        unbindService(this);
        
        super.onDestroy();
    }
    
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        if (service instanceof YellLocationService.LocationBinder)
            locationBinder = (YellLocationService.LocationBinder) service;
        if (service instanceof ImageLoadService.ServiceBinder)
            imageLoadBinder = (ImageLoadService.ServiceBinder) service;
    }
    
    @Override
    public void onServiceDisconnected(ComponentName className) {
        if (className.getClassName().equals(ImageLoadService.class.getName())) imageLoadBinder = null;
        if (className.getClassName().equals(YellLocationService.class.getName())) locationBinder = null;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Skipped once the image binder is connected. Until the binder arrives, each onStart
        // requests the binding again.
        if (imageLoadBinder == null)
            bindService(new Intent(this, ImageLoadService.class), this, BIND_AUTO_CREATE);
    }
    
}
