/*
 * Base for the app's fragments. It wraps the lifecycle in final methods that route saved state
 * into onSaveCustomState and onRestoreCustomState. It also keeps an active flag across save and
 * restore. onRestoreCustomState runs twice: from onCreate with true and from onViewStateRestored
 * with false, each time on a filtered bundle. Bundle helpers accept a null bundle, and their read
 * side checks fragment arguments before saved state when asked. Fragments that implement
 * LoadingView get an auth broadcast receiver registered in onResume and unregistered in
 * onDestroyView, and MapLoaderTask attaches a child map fragment lazily and asks it for the map
 * asynchronously.
 */
package com.evrevo.yell.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.common.i.Tag;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.AuthManager;
import com.evrevo.yell.BroadcastHelper;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.FragmentBroadcastReceiver;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.RequestCodes;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.contract.LoadingView;
import com.evrevo.yell.model.Message;
import com.evrevo.yell.model.NamedEntity;
import com.evrevo.yell.model.ParcelableCategory;
import com.evrevo.yell.model.ParcelableNamedEntity;
import com.evrevo.yell.model.user.SocialAccount;
import com.evrevo.yell.model.user.SocialNetwork;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment {

    /**
     * The class name is prefixed so this key does not clash with subclass keys in the shared
     * saved-state bundle.
     */
    private static final String ACTIVE_STATE_KEY = BaseFragment.class.getName() + "_active_fragment_state";
    /**
     * Set by setActive or bindEvent, cleared by onCovered, and written out in onSaveInstanceState.
     */
    private boolean active;

    /**
     * @return Context holder activity context
     */
    public Context getHostContext() {
        return getActivity();
    }

    public String getTitleText(final Context context) {
        final int titleRes = getTitleRes();
        // A title resource of 0 means no title and yields an empty string without a resource
        // lookup.
        return 0 == titleRes ? "" : context.getString(titleRes);
    }

    /**
     * @return Title resource for the fragment's host container
     */
    public abstract int getTitleRes();

    /**
     * @return Title for the fragment's host container
     */
    public abstract String getTitle();

    /**
     * Stores all state values to the given bundle
     * @param bundle Bundle to write to
     */
    protected void onSaveCustomState(final Bundle bundle) {

    }

    /**
     * Restores component state
     * @param bundle Bundle to read from
     * @param shallow True when called from onCreate, then fragment arguments are read as well; false when called from onViewStateRestored
     */
    protected void onRestoreCustomState(final Bundle bundle, final boolean shallow) {

    }

    /**
     * Notifies fragment about arrived data
     */
    protected void onEventArrived(final Tag event) {

    }

    protected void onViewReady(final View view) {

    }

    /**
     * @return Host activity
     */
    public final MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    protected final boolean isSponsored(final Tag event) {
        // An event counts as sponsored exactly when it is a Message.
        return event instanceof Message;
    }

    public void onAuthResult(final SocialNetwork source, final TaskError error) {
        if (null != error) {
            // Only a failure shows anything; a null error is treated as success and ignored here.
            showTaskError(error, R.string.ru_yell_auth_failed);
        }
    }

    public boolean onUserUpdate(final SocialAccount accountData) {
        // By default the update is reported as not handled.
        return false;
    }

    /**
     * This is true only while the fragment is attached and after setActive or bindEvent, until
     * onCovered resets it.
     */
    protected final boolean isActivelyShown() {
        return isAdded() && active;
    }

    public boolean hasSearchField() {
        return true;
    }

    public boolean showsAddButton() {
        return false;
    }

    public boolean hasNavigationDrawer() {
        return true;
    }

    public boolean canNavigateBack() {
        return true;
    }

    public boolean handleBackPressed() {
        return false;
    }

    protected final AuthManager getAppSession() {
        final MainActivity main = getMainActivity();
        if (null == main) {
            // Fails fast when detached, because the account store is reached through the activity.
            throw new IllegalStateException("Activity is NULL");
        }

        return main.getAccountStore();
    }

    protected final void showLoginRequired() {
        // The login result comes back under the third request code, with no extra argument passed.
        getMainActivity().getScreenController().openLogin(RequestCodes.getThirdRequestCode(), null);
    }

    protected final GoogleMapOptions createMapOptions() {
        // Builds a static preview map: compass, map toolbar, every gesture and the zoom controls
        // are all turned off.
        return new GoogleMapOptions().mapType(1)
                .compassEnabled(false).mapToolbarEnabled(false).rotateGesturesEnabled(false)
                .scrollGesturesEnabled(false).tiltGesturesEnabled(false).zoomControlsEnabled(false)
                .zoomGesturesEnabled(false);
    }

    protected final ActionBar getToolbar() {
        // Returns null while detached or without an activity, so callers must null-check.
        return this.isAdded() && null != getMainActivity() ? getMainActivity().getSupportActionBar() : null;
    }

    /**
     * Finds the map fragment in the child fragment manager or adds a new one into the given container
     */
    protected final SupportMapFragment attachMapFragment(final View view, final GoogleMapOptions options) {
        final FragmentManager childManager = getChildFragmentManager();
        final String tag = SupportMapFragment.class.getName();
        // Looking the map fragment up by its class-name tag reuses one the child manager already
        // holds, so a second map fragment is not added.
        SupportMapFragment mapFragment = (SupportMapFragment) childManager.findFragmentByTag(tag);
        if (null == mapFragment) {
            // Without caller options, the default ties the map to the fragment's view lifecycle
            // and hides the zoom controls.
            mapFragment = SupportMapFragment.newInstance(null == options
                    ? new GoogleMapOptions().useViewLifecycleInFragment(true)
                            .mapType(1).zoomControlsEnabled(false)
                    : options);
            childManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE)
                    .add(view.getId(), mapFragment, tag).commit();
            // Running pending transactions here applies the add synchronously, so the fragment is
            // already attached when it is returned and used.
            childManager.executePendingTransactions();
        }

        return mapFragment;
    }

    protected final <T extends Parcelable> ArrayList<T> readParcelableList(final Bundle bundle, final ExtraKey key) {
        return readParcelableList(bundle, key.toString());
    }

    protected final <T extends Parcelable> ArrayList<T> readParcelableList(final Bundle bundle, final String key) {
        if (null != bundle) {
            final ArrayList<Parcelable> list = bundle.getParcelableArrayList(key);
            // A null or empty list yields null rather than an empty list. Elements are cast
            // without checks, so a wrong element type only fails where the caller uses it.
            if (!CommonUtils.isEmptyCollection(list)) {
                final ArrayList<T> result = new ArrayList<T>(list.size());
                for (final Parcelable parcel : list) {
                    result.add((T) parcel);
                }

                return result;
            }
        }

        return null;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The active flag is restored before the subclass restore so that code already sees it;
        // both then run again from onViewStateRestored.
        this.restoreActiveState(savedInstanceState);
        this.onRestoreCustomState(YellViewHelper.filterBundle(savedInstanceState, false), true);

        // Every subclass takes part in the options menu.
        setHasOptionsMenu(true);
    }

    protected final View findViewOrNull(final int resId) {
        final View target = getView();
        return null == target ? null : target.findViewById(resId);
    }

    public final void setActive(final boolean firstActivation) {
        // Each call marks the fragment active, but onActivated runs only when the caller says this
        // is the first activation.
        this.active = true;
        if (firstActivation) {
            onActivated();
        }
    }

    /**
     * Marks the fragment as active and passes the event to it
     * @param tag Event object
     */
    public final void bindEvent(final Tag tag) {
        this.active = true;
        onEventArrived(tag);
    }

    /**
     * Called when the fragment becomes active
     */
    protected void onActivated() {

    }

    protected final boolean readBoolean(final Bundle bundle, final String key, final boolean isView) {
        final Boolean value = readValue(Boolean.class, bundle, key, isView);
        // A null bundle or a missing key reads as false.
        return null != value ? value : false;
    }

    protected final void writeBoolean(final Bundle bundle, final String key, final boolean value) {
        if (null != bundle) {
            bundle.putBoolean(key, value);
        }
    }

    protected final <T> T readValue(final Class<T> type, final Bundle bundle, final ExtraKey key, final boolean isView) {
        return readValue(type, bundle, key.toString(), isView);
    }


    protected final <T> T readValue(final Class<T> type, final Bundle bundle, final String key, final boolean isView) {
        // With isView true and arguments present, the arguments win and the bundle is read only
        // when they yield null. For example, if the arguments hold 5 and the bundle holds 7 under
        // the same key, isView true gives 5 and isView false gives 7.
        final T value = isView && null != getArguments() ?
                CommonUtils.getBundleValue(type, getArguments(), key) : null;

        return null == value && null != bundle ?
                CommonUtils.getBundleValue(type, bundle, key) : value;
    }

    protected final boolean hasTag(final String tag) {
        // A null tag on either side gives false instead of throwing.
        return null != getTag() && null != tag && getTag().equals(tag);
    }

    protected final void writeInt(final Bundle bundle, final String key, final int value) {
        if (null != bundle) {
            bundle.putInt(key, value);
        }
    }

    protected final void writeLong(final Bundle bundle, final ExtraKey key, final long value) {
        writeLong(bundle, key.toString(), value);
    }

    protected final void writeLong(final Bundle bundle, final String key, final long value) {
        if (null != bundle) {
            bundle.putLong(key, value);
        }
    }

    protected final int readInt(final Bundle bundle, final String key, final boolean isView) {
        final Integer value = readValue(Integer.class, bundle, key, isView);
        // A missing value reads as 0, the same as a stored 0.
        return null != value ? value : 0;
    }

    protected final long readLong(final Bundle bundle, final ExtraKey key, final boolean isView) {
        return readLong(bundle, key.toString(), isView);
    }

    protected final long readLong(final Bundle bundle, final String key, final boolean isView) {
        final Long value = readValue(Long.class, bundle, key, isView);
        // As with readInt, a missing value reads as 0.
        return null != value ? value : 0;
    }

    protected final ParcelableNamedEntity readEntity(final Bundle bundle, final ExtraKey key, final boolean isView) {
        return readEntity(bundle, key.toString(), isView);
    }

    protected final ParcelableNamedEntity readEntity(final Bundle bundle, final String key, final boolean isView) {
        return readValue(ParcelableNamedEntity.class, bundle, key, isView);
    }

    protected final ParcelableCategory readCategory(final Bundle bundle, final boolean isView) {
        return readValue(ParcelableCategory.class, bundle, ExtraKey.CATEGORY_INFO, isView);
    }

    protected final String readString(final Bundle bundle, final ExtraKey key, final boolean isView) {
        return readString(bundle, key.toString(), isView);
    }

    protected final String readString(final Bundle bundle, final String key, final boolean isView) {
        return readValue(String.class, bundle, key, isView);
    }

    protected final void writeParcelable(final Bundle bundle, final ExtraKey key, final Parcelable value) {
        writeParcelable(bundle, key.toString(), value);
    }

    protected final void writeParcelable(final Bundle bundle, final String key, final Parcelable value) {
        if (null != bundle) {
            if (null != value) {
                // A Bundle value goes in through putBundle; a null value removes the key so an
                // older value does not survive.
                if (value instanceof Bundle) {
                    bundle.putBundle(key, (Bundle) value);
                }
                else {
                    bundle.putParcelable(key, value);
                }
            }
            else {
                bundle.remove(key);
            }
        }
    }

    protected final void writeEntity(final Bundle bundle, final ExtraKey key, final NamedEntity value) {
        writeEntity(bundle, key.toString(), value);
    }

    protected final void writeEntity(final Bundle bundle, final String key, final NamedEntity value) {
        // Entities are stored in their Parcelable form, and null clears the key.
        final Parcelable parcelable = null != value ? value.toParcelable() : null;
        writeParcelable(bundle, key, parcelable);
    }

    protected final void writeString(final Bundle bundle, final ExtraKey key, final String value) {
        writeString(bundle, key.toString(), value);
    }

    protected final void writeParcelableList(final Bundle bundle, final ExtraKey key, final ArrayList<? extends Parcelable> value) {
        writeParcelableList(bundle, key.toString(), value);
    }

    protected final void writeString(final Bundle bundle, final String key, final String value) {
        if (null != bundle) {
            // Blank text is never stored; the key is removed, so a later read returns null rather
            // than a blank string.
            if (!CommonUtils.isBlank(value)) {
                bundle.putString(key, value);
            }
            else {
                bundle.remove(key);
            }
        }
    }

    protected final void writeParcelableList(final Bundle bundle, final String key, final ArrayList<? extends Parcelable> collection) {
        if (null != bundle) {
            // An empty or null list removes the key, which matches readParcelableList returning
            // null for it.
            if (!CommonUtils.isEmptyCollection(collection)) {
                bundle.putParcelableArrayList(key, collection);
            }
            else {
                bundle.remove(key);
            }
        }
    }

    protected final void removeEntry(final Bundle bundle, final ExtraKey key) {
        removeEntry(bundle, key.toString());
    }

    protected final void removeEntry(final Bundle bundle, final String key) {
        if (null != bundle) {
            bundle.remove(key);
        }
    }

    protected final void showTaskError(final TaskError error, final int titleRes) {
        getMainActivity().getUiController().showTaskError(error, titleRes);
    }

    protected final MenuItem addMenuItem(final Menu menu, final int itemId, final int titleRes) {
        return addMenuItem(menu, itemId, titleRes, "");
    }

    protected final MenuItem addMenuItem(final Menu menu, final int itemId, final int titleRes, final String desc) {
        return CommonUtils.addMenuItem(menu, itemId, titleRes, desc);
    }

    public final void onCovered() {
        // isActivelyShown stays false after this until setActive or bindEvent runs again.
        this.active = false;
    }

    private void restoreActiveState(final Bundle bundle) {
        // A flag that is already true is never downgraded by a restore. Reading with isView false
        // looks only at the saved bundle, never at the arguments.
        if (!this.active) {
            this.active = readBoolean(bundle, ACTIVE_STATE_KEY, false);
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Subclasses supply only the layout resource; the view is inflated without attaching it to
        // the container.
        return inflater.inflate(this.getLayoutRes(), container, false);
    }

    protected abstract int getLayoutRes();

    /**
     * Relays the three auth broadcast actions to a host that implements LoadingView.
     */
    private static class AuthReceiver extends FragmentBroadcastReceiver<BaseFragment> {

        AuthReceiver(final BaseFragment host) {
            super(host);
        }

        @Override
        protected void handleBroadcast(final Intent intent, final BaseFragment host) {
            final MainActivity activity = host.getMainActivity();
            if (null != activity) {
                // Every received broadcast sets the activity's loading state first, even when the
                // host is not a LoadingView.
                activity.setLoadingState(true);
            }

            if (host instanceof LoadingView) {
                final LoadingView loadingView = (LoadingView) host;
                if ("com.evrevo.yell.AUTH.LOGGED.IN".equals(intent.getAction())) {
                    // A login broadcast carries the login target as a string extra, which is
                    // passed to onLoggedIn.
                    loadingView.onLoggedIn(intent.getStringExtra("com.evrevo.yell.AUTH.LOGIN.TARGET"));
                }
                else if ("com.evrevo.yell.AUTH.LOGGED.OUT".equals(intent.getAction())) {
                    loadingView.onLoggedOut();
                }
                else if ("com.evrevo.yell.AUTH.USER.UPDATED".equals(intent.getAction())) {
                    loadingView.onAccountUpdated();
                }
            }
        }
    }

    private AuthReceiver authReceiver;

    @Override
    public void onDestroyView() {
        if (null != authReceiver) {
            // Pairs with the registration in onResume; clearing the field lets a later resume
            // create a fresh receiver.
            BroadcastHelper.unregisterReceiver(getMainActivity(), authReceiver);
            authReceiver = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this instanceof LoadingView) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.evrevo.yell.AUTH.LOGGED.IN");
            filter.addAction("com.evrevo.yell.AUTH.LOGGED.OUT");
            filter.addAction("com.evrevo.yell.AUTH.USER.UPDATED");

            // The receiver is created lazily and reused across resumes until the view is
            // destroyed.
            if (null == authReceiver) {
                authReceiver = new AuthReceiver(this);
            }

            BroadcastHelper.registerReceiver(getMainActivity(), authReceiver, filter);
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // Subclass state is written first, then the active flag, then the framework state.
        onSaveCustomState(outState);
        writeBoolean(outState, ACTIVE_STATE_KEY, this.active);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewReady is the subclass hook, and it runs after the framework's own onViewCreated.
        this.onViewReady(view);
    }

    @Override
    public final void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The view-state pass repeats the restore with false, so subclasses can read the filtered
        // bundle without the arguments.
        this.restoreActiveState(savedInstanceState);
        this.onRestoreCustomState(YellViewHelper.filterBundle(savedInstanceState, false), false);
    }

    protected final void setVisible(final View view, final boolean value) {
        CommonUtils.setVisible(view, value);
    }

    public static class MapLoaderTask<T extends BaseFragment & MapHost> extends WeakRefHolder<T> implements Runnable {

        public MapLoaderTask(final T fragment) {
            super(fragment);
        }

        @Override
        public void run() {
            // If the fragment has already been collected, the task does nothing.
            final T fragment = getReferent();
            if (null != fragment) {
                // A map fragment is attached only when the host has none yet, and then the map is
                // requested asynchronously with the host fragment as callback.
                if (null == fragment.getMap()) {
                    fragment.setMap(fragment.attachMapFragment(fragment.getMapView(),
                            fragment.getMapOptions()));
                }
                fragment.getMap().getMapAsync(fragment);
                // Clearing the reference after one run makes any later run of the same task a
                // no-op.
                clear();
            }
        }
    }

}
