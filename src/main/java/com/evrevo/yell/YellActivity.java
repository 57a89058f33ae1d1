/*
 * Runs the app's single map-capable activity: it shows a splash layout, loads saved settings and
 * the navigation History on a background thread during the first onResume, then builds a tab host
 * with one tab per AppTab and shows it. Each tab's content is a ViewFlipper whose screens come
 * from HistoryNodes: pushView, showCurrentHistoryNode and showBackContentView move through the
 * tab's history and let YellContentViewFactory build or reuse the views. Each tab has at most one
 * tracked REST request, and launching a new one or pressing back cancels it. Settings are kept in
 * a Bundle read from SharedPreferences at startup and rewritten on each pause once setup has
 * finished. Photos returned by a picker or camera are held until the tab host is next shown and
 * are then handed to the registered media observers.
 */
package com.evrevo.yell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.evrevo.yell.db.Dao;
import com.evrevo.yell.map.ImHereOverlay;
import com.evrevo.yell.model.CompanyDetailed;
import com.evrevo.yell.model.History;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.user.UserType;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.ImageLoadHandler;
import com.evrevo.yell.rest.ImageLoadService;
import com.evrevo.yell.rest.RestApiRequest;
import com.evrevo.yell.rest.UserFactory;
import com.evrevo.yell.rest.YellStatRequest;
import com.evrevo.yell.view.ContentViewResolver;
import com.evrevo.yell.view.YellContentViewFactory;
import com.evrevo.yell.view.image.WebImage;
import com.evrevo.yell.view.user.UserLoginViewResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

/**
 * Hosts the map view, the tabs and the dialogs, and acts as the tab change listener so a tab's
 * content can load its data lazily when the tab is selected.
 */
public class YellActivity extends MapActivity implements TabHost.OnTabChangeListener {
	/**
	 * Requests started with either code are sent by onActivityResult to retrievePhotoFromActivity.
	 */
	public static final int SELECT_PHOTO_ACTIVITY_CODE = 127;
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 255;

	private boolean hasCamera = false;
    private TabHost tabHost;
	private MapView mapView;
	private Dao dao;

	private GoogleAnalyticsTracker googleAnalyticsTracker;

	/**
	 * Separate locks guard the lazy creation of the Dao, the MapView and the analytics tracker, so
	 * callers on other threads cannot create two instances.
	 */
	private final Object DAO_LOCK = new Object();
	private final Object MAPVIEW_LOCK = new Object();
	private final Object G_TRACKER_LOCK = new Object();

	private Bundle settings;
	private History history;
	private ImHereOverlay myLocationOverlay;
	private UserFactory userFactory;

    /**
     * Set to true only when the user confirms exit; onResume then returns early so no setup or
     * restart runs while the activity is finishing.
     */
    private boolean readyToExit = false;
    private final Object EXIT_LOCK = new Object();

	/**
	 * Holds at most one request per tab, because launchRequest and cancelCurrentRequest always
	 * remove the old entry before a new one is added; read and written under REQUEST_LOCK.
	 */
	private Map<AppTab, RestApiRequest> requestMap = new HashMap<AppTab, RestApiRequest>(5);
    private final Object REQUEST_LOCK = new Object();

	/**
	 * Notified in showTabHostView with the media URI from the last picker or camera result;
	 * guarded by OBSERVER_LOCK together with receivedMedia.
	 */
	private final Set<Observer> mediaReceiveObservers = new HashSet<Observer>();
	private final Object OBSERVER_LOCK = new Object();
	private Uri receivedMedia;

	private YellContentViewFactory factory;

	/**
	 * Stops a second background setup from starting if onResume runs again before the first setup
	 * has set history.
	 */
	private boolean setupStarted = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Cached once so other code can ask hasCamera() without querying the package manager
		// again.
		hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

		userFactory = new UserFactory(this);
    	// The window feature has to be requested before setContentView, otherwise Android throws
    	// an exception.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.splash);

        // getMapView inflates the shared map view on first use, so the overlay and later callers
        // share one instance.
        myLocationOverlay = new ImHereOverlay(this, getMapView());

        factory = new YellContentViewFactory(this);

		synchronized (EXIT_LOCK) {
            readyToExit = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

		synchronized (EXIT_LOCK) {
			// After the user confirmed exit, the rest of resume (location updates, startup) is
			// skipped.
			if (readyToExit) {
				return;
			}
		}

		//restore state
		myLocationOverlay.enableMyLocation();

		// A non-null history means setup has already finished once, so startup only reuses the
		// existing tab host and runs the dialogs again.
		if (history != null) {
			//restart
			startup();
		} else if (!setupStarted) {
			//setup on startup
			setupStarted = true;
			// Settings and History are loaded off the UI thread; onPostExecute then runs on the UI
			// thread, where startup can touch views.
			AsyncTask<Void, Void, Void> setup = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... arg0) {
					readSettings();
					history = History.getInstance();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// The launch count has already been incremented by readSettings; a count of 3
					// is sent as label "3", while 7 is sent as "5+".
					int lCount = settings.getInt(AppState.LAUNCH_COUNT.name, 1);
					googleTrackEvent("start", lCount > 5 ? "5+" : (lCount + ""));
					startup();
				}
			};

			setup.execute(null, null);
		}

    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        	case R.id.user_data_mnu:
        		// The menu's only handled item resets the current user; every other item goes to
        		// the default handling.
        		U().resetUser();
        		result = true;
        		break;
        	default:
        		result = super.onOptionsItemSelected(item);
        		break;
        }

        return result;
    }

	@Override
	public void onBackPressed() {
		// While the splash is still showing there are no tabs, so back does nothing.
		if (tabHost == null) {
			return;
		}
		synchronized (REQUEST_LOCK) {
			// Any request still loading for the current tab is cancelled first, so its result
			// cannot fill the screen the user is leaving.
			cancelCurrentRequest(getCurrentTab());
		}
		// Returns false when the tab has no earlier history node; only then is the user asked to
		// confirm leaving the app.
		boolean backViewShown = showBackContentView();
        if (!backViewShown) {
            showAlertDialog(new AlertDialog.Builder(this)
            	.setMessage(R.string.sure_to_exit)
            	.setPositiveButton(R.string.ok_btn_msg,
            		new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialogI, int i) {
                            synchronized (EXIT_LOCK) {
            			        // Marked before finish() so a resume that happens during finishing
            			        // returns early.
            			        YellActivity.this.readyToExit = true;
                            }
            			    dialogI.dismiss();
            			    YellActivity.this.finish();
						}
            		})
            	.setNegativeButton(R.string.cancel_btn_msg,
            		new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialogI, int i) {
            			    dialogI.dismiss();
            			}
            		}));
        }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is first passed to the user factory's Facebook callback, whatever its
		// request code; photo results are then handled as well.
		if (U() != null) {
			U().facebookActivityCallback(requestCode, resultCode, data);
		}

		if (requestCode == SELECT_PHOTO_ACTIVITY_CODE || requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			retrievePhotoFromActivity(resultCode, data);
		}
	}

    @Override
    protected final void onPause() {
        super.onPause();

		myLocationOverlay.disableMyLocation();
		// Settings (once the first setup has finished) and analytics are flushed on every pause,
		// since the activity may be killed after this point.
		if (history != null) {
			// writeSettings reads the settings bundle, which exists only after the background
			// setup has assigned history.
			writeSettings();
		}
		synchronized (G_TRACKER_LOCK) {
			if (googleAnalyticsTracker != null) {
				googleAnalyticsTracker.dispatch();
			}
		}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		// Stops the image loading service that addImageLoad starts.
		stopService(new Intent(this, ImageLoadService.class));
		synchronized (G_TRACKER_LOCK) {
			if (googleAnalyticsTracker != null) {
				googleAnalyticsTracker.stopSession();
			}
		}
    }

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Builds the tab host on first call only, then decides which startup dialogs to show; every
	 * path ends in showTabHostView, either directly or from the rate-me dialog.
	 */
	private void startup() {
	    if (tabHost == null) {
	        tabHost = (TabHost) getLayoutInflater().inflate(R.layout.main, null);
            tabHost.setup();
            tabHost.setOnTabChangedListener(this);
            // Each tab's tag is its enum name, so AppTab.valueOf(tag) in onTabChanged and
            // currentAppTab turns the tag back into the tab.
            for (AppTab tab : AppTab.values()) {
                TabHost.TabSpec tabSpec = tabHost.newTabSpec(tab.name());

                TextView tabItem = (TextView) getLayoutInflater().inflate(R.layout.tab_item, null);
                tabItem.setText(getString(tab.titleId).toUpperCase());
                tabItem.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(tab.drawableId), null, null);
                tabSpec.setIndicator(tabItem);
                // The factory serves as the TabContentFactory that creates each tab's content
                // view.
                tabSpec.setContent(factory);

                tabHost.addTab(tabSpec);
            }
	    }

		// The edition dialog is shown only when there is no location fix and no edition saved
		// (stored value below 1); after a choice, the flow continues to the rate-me check.
		if (myLocationOverlay.getMyLocation() == null && settings.getLong(AppState.EDITION.name, 0) < 1) {
            showChooseEditionDialog(new SimpleCallback<Integer>() {
                @Override
                protected void exec(Integer idx) {
                    showRateMeDialogIfNeeded();
                }
            });
		} else {
            showRateMeDialogIfNeeded();
		}
	}

    /**
     * The prompt appears on every third launch, for example a launch count of 6 (6 % 3 == 0),
     * unless the user turned it off. TMP_RATE_ME_SHOWN exists only in the bundle and is never
     * written to preferences, so it limits the prompt to once per setup.
     */
    private void showRateMeDialogIfNeeded() {
        boolean showRateMe = (settings.getInt(AppState.LAUNCH_COUNT.name, 1) % 3 == 0);
        showRateMe = showRateMe && settings.getBoolean(AppState.SHOW_RATE_ME.name, true);
        if (!settings.getBoolean(AppState.TMP_RATE_ME_SHOWN.name) && showRateMe) {
            settings.putBoolean(AppState.TMP_RATE_ME_SHOWN.name, true);
            showAlertDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.rate_me_msg)
                .setSingleChoiceItems(R.array.rate_me_options, 0,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int pos) {
                            d.dismiss();
                            // The tab host is shown before the choice is handled, so every
                            // selection leads to the main UI.
                            showTabHostView();
                            if (pos == 1) {
                                return;
                            }
                            // Position 0 opens the store page, position 1 only closes the dialog,
                            // and any other position turns off future prompts.
                            if (pos == 0) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW)
                                            .setData(Uri.parse(getString(R.string.google_play_url))));
                                    // The prompt is turned off only when the store page opened; if
                                    // no activity can handle the URL, a toast is shown and the
                                    // prompt can return on a later launch.
                                    settings.putBoolean(AppState.SHOW_RATE_ME.name, false);
                                } catch (ActivityNotFoundException e) {
                                    showTextMessage(R.string.rate_device_only);
                                }
                            } else {
                                settings.putBoolean(AppState.SHOW_RATE_ME.name, false);
                            }

                        }
                    }));
        } else {
            showTabHostView();
        }
    }

    @Override
    public void onTabChanged(String tabTag) {
        // Loads data for the newly selected tab only if the flipper shown is that tab's container,
        // its current node has no data yet and no request is already running for the tab.
        AppTab tab = AppTab.valueOf(tabTag);

        ViewFlipper currentView = getCurrentTabMainView();
        if (currentView == null || tab.containerId != currentView.getId()) {
            return;
        }

        HistoryNode node = history.getCurrentNode(tab);
        if (node == null || node.data != null) {
            return;
        }

        synchronized (REQUEST_LOCK) {
            if (isRequestRunning(requestMap.get(tab))) {
                return;
            }
        }

        ContentViewResolver<?> resolver = factory.getContentViewResolver(tab, node);
        // The resolver sets up the existing flipper only when it targets that flipper's id;
        // otherwise nothing is loaded here.
        if (resolver.viewId == currentView.getId()) {
            resolver.setupView(currentView, node.state, null);
        }
    }

    /**
     * Adds the node to the current tab's history, then has the factory build or reuse its view and
     * shows it in the tab's flipper.
     */
    public void pushView(HistoryNode node) {
		AppTab tab = currentAppTab();
		history.addHistoryNode(tab, node);

		//push current view to back
		//takes view from node if exists
		ViewFlipper tabContent = getCurrentTabMainView();
		ViewGroup contentView = factory.createContentView(tab, node, tabContent);
		switchView(contentView, tabContent, false);
	}

	public void pushView(HistoryNode.Type type) {
		pushView(new HistoryNode(type));
	}

    /**
     * With forceRoot, the tab's history goes back to its root node. Clearing its data makes the
     * content load again, and the given state is merged into the node before it is shown.
     */
    public void switchToTab(AppTab tab, boolean forceRoot, Bundle state) {
        tabHost.setCurrentTabByTag(tab.name());
		if (forceRoot) {
			HistoryNode node = history.goToRoot(tab);
			node.data = null;
			if (state != null) {
				node.state.putAll(state);
			}
			showCurrentHistoryNode(true);
        }
    }

	/**
	 * A view that is not yet a child of the flipper is detached from any other parent, since
	 * Android throws if a view with a parent is added again. It is then appended and shown by its
	 * index.
	 */
	private void switchView(ViewGroup view, ViewFlipper parent, boolean isBack) {
		int idx = parent.indexOfChild(view);
		if (idx < 0) {
		    if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
		        ((ViewGroup) view.getParent()).removeView(view);
		    }
			parent.addView(view);
			idx = (parent.getChildCount() - 1);
		}

		parent.setDisplayedChild(idx);
	}

	/**
	 * Pending media is delivered only once: each observer gets it along with the content view
	 * shown at that moment, and then it is cleared.
	 */
	private void showTabHostView() {
		setContentView(tabHost);

		//observers stuff
        synchronized (OBSERVER_LOCK) {
            if (receivedMedia != null) {
                for (Observer observer : mediaReceiveObservers) {
                    observer.update(new MediaReceiveObservable(getCurrentContentView()), receivedMedia);
                }
                receivedMedia = null;
            }
        }
	}

	/**
	 * goBack leaves the previous node current. If nothing can be shown for it, the popped node is
	 * added back, so the history is unchanged when false is returned.
	 */
	private boolean showBackContentView() {
		AppTab tab = currentAppTab();
		HistoryNode back = H().goBack(tab);
		boolean shown = (showCurrentHistoryNode(true) != null);
		if (!shown) {
		    H().addHistoryNode(tab, back);
		}
		return shown;
	}

	private AppTab currentAppTab() {
	    return AppTab.valueOf(tabHost.getCurrentTabTag());
	}

	/**
	 * Tab content views are the ViewFlippers created by the factory, so the current tab view is
	 * cast to one.
	 */
	private ViewFlipper getCurrentTabMainView() {
	    return (ViewFlipper) tabHost.getCurrentView();
	}

	/**
	 * A null message becomes empty text, so callers can create the toast first and set a resource
	 * string later, as showTextMessage does.
	 */
	public final Toast createMessage(String msg, boolean isLong) {
    	Toast message = Toast.makeText(this, (msg == null ? "" : msg),
    			isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		message.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		return message;
    }

    public final void showTextMessage(int msgId) {
    	Toast message = createMessage(null, false);
    	message.setText(msgId);
    	message.show();
    }

    /**
     * The dialog can be cancelled with back only if cancelable is true; touching outside never
     * closes it.
     */
    public final ProgressDialog createDialog(boolean cancelable) {
    	ProgressDialog d = new ProgressDialog(YellActivity.this);
        d.setCancelable(cancelable);
        d.setCanceledOnTouchOutside(false);
        d.setOwnerActivity(this);
    	return d;
    }

    public final void showChooseEditionDialog(SimpleCallback<Integer> cb) {
        showChooseEditionDialog(0, cb);
    }

	/**
	 * An editionId of 0 or below falls back to the saved edition. getEditionListIndex returns -1
	 * when there is no match, so no item is preselected. The chosen position goes to
	 * History.updateEdition before the callback runs.
	 */
	public final void showChooseEditionDialog(final long editionId, final SimpleCallback<Integer> cb) {
        int current = getEditionListIndex(
                editionId <= 0 ? settings.getLong(AppState.EDITION.name, 0) : editionId);
        showAlertDialog(new AlertDialog.Builder(this)
            .setTitle(R.string.choose_edition_msg)
            .setSingleChoiceItems(R.array.edition_names, current,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int pos) {
                        H().updateEdition(YellActivity.this, pos);

                        d.dismiss();
                        if (cb != null) {
                            cb.execute(pos);
                        }
                    }
                }));
    }

	/**
	 * The login dialog is stretched to fill the screen with a transparent background. The new
	 * window attributes are applied only after show(), and its content comes from
	 * UserLoginViewResolver.
	 */
	public void showUserLoginDialog(final DialogInterface.OnDismissListener dListener) {
		AlertDialog userDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.user_login_msg)
			.create();

		userDialog.setOwnerActivity(this);
		userDialog.setOnDismissListener(dListener);

		ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(userDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
		userDialog.show();
		userDialog.getWindow().setAttributes(lp);
		userDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		userDialog.setContentView(
				new UserLoginViewResolver(userDialog).getView(null, null, this), layout);
	}

	public void showAlertDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(this);
        dialog.show();
    }

	/**
	 * The loader is tagged with the request's token so that hideLoaderView(token) hides it only
	 * for that same request. If request A shows the loader and request B then retags it, A's
	 * completion leaves it visible.
	 */
	public void showLoaderView(String requestToken) {
	    FrameLayout tabContentView = tabHost.getTabContentView();
	    View bar = resolveLoaderView(tabContentView);
	    bar.setTag(R.id.request_token_tag, requestToken);
	    doShowLoader(bar, tabContentView);
	}

	public void showLoaderView(FrameLayout frame) {
	    doShowLoader(resolveLoaderView(frame), frame);
	}

	/**
	 * A frame holds one loader view, found by id or inflated on first use; inflating with
	 * attachToRoot true returns the frame, so the loader is then looked up inside it.
	 */
	private View resolveLoaderView(FrameLayout frame) {
	    View bar = frame.findViewById(R.id.loader_spinner_view);
        if (bar == null) {
            bar = getLayoutInflater().inflate(R.layout.loader_view, frame, true).findViewById(R.id.loader_spinner_view);
        }
	    return bar;
	}

	private void doShowLoader(View bar, FrameLayout parent) {
        bar.setVisibility(View.VISIBLE);
        // bringChildToFront places the loader above the tab content already in the frame.
        parent.bringChildToFront(bar);
	}

	public void hideLoaderView(String requestToken) {
	    View bar = tabHost.getTabContentView().findViewById(R.id.loader_spinner_view);
	    if (bar == null) {
	        return;
	    }
	    //do not hide old loaders
	    if (requestToken.equals(bar.getTag(R.id.request_token_tag))) {
	        bar.setVisibility(View.GONE);
	    }
	}

	/**
	 * Hides the frame's loader whatever token it carries.
	 */
	public void hideLoaderView(FrameLayout frame) {
        View bar = frame.findViewById(R.id.loader_spinner_view);
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
    }

	public History H() {
		return history;
	}

    public Bundle S() {
		return settings;
	}

	public UserFactory U() {
		return userFactory;
	}

	/**
	 * Builds or reuses the view for the current tab's current history node, then returns the tab's
	 * flipper, or null when the tab has no current node.
	 */
	public ViewGroup showCurrentHistoryNode(boolean isBack) {
		AppTab tab = currentAppTab();
		HistoryNode current = history.getCurrentNode(tab);
		ViewGroup toReturn;
		if (current != null) {
			ViewFlipper currentTabMainView = getCurrentTabMainView();
			ViewGroup group = factory.createContentView(tab, current, currentTabMainView);
			switchView(group, currentTabMainView, isBack);
			toReturn = currentTabMainView;
		} else {
			toReturn = null;
		}

		return toReturn;
	}

	public AppTab getCurrentTab() {
		return currentAppTab();
	}

    /**
     * Under REQUEST_LOCK, the current tab's previous request is cancelled before the new one
     * starts and is recorded; passing null only cancels.
     */
    public <T> void launchRequest(RestApiRequest<T> request, ApiCall data) {
		synchronized (REQUEST_LOCK) {
			AppTab tab = currentAppTab();
			cancelCurrentRequest(tab);
			if (request != null) {
				request.execute(data);
	            requestMap.put(tab, request);
			}
		}
    }

    /**
     * Callers must hold REQUEST_LOCK. The entry is removed even when the request has finished, and
     * running requests are cancelled with interruption allowed.
     */
    private void cancelCurrentRequest(AppTab tab) {
        RestApiRequest req = requestMap.remove(tab);
		if (isRequestRunning(req)) {
			req.cancel(true);
		}
    }

	/**
	 * A request counts as running if it exists, is not cancelled and has not finished, so one
	 * still PENDING also counts.
	 */
	private boolean isRequestRunning(RestApiRequest request) {
		return request != null && !request.isCancelled() &&
			AsyncTask.Status.FINISHED != request.getStatus();
	}

	public void addMediaObserver(Observer o) {
		synchronized (OBSERVER_LOCK) {
			mediaReceiveObservers.add(o);
    	}
	}

	public void removeMediaObserver(Observer o) {
		synchronized (OBSERVER_LOCK) {
    		mediaReceiveObservers.remove(o);
    	}
	}

	/**
	 * Created lazily under DAO_LOCK, so every caller gets the same Dao.
	 */
	public Dao getDao() {
		synchronized (DAO_LOCK) {
			if (dao == null) {
				dao = new Dao(this);
			}
			return dao;
		}
	}

    /**
     * Maps an edition id to its position in the edition_ids array; an id below 1 returns -1 right
     * away, and a match at index 2 returns 2. The TypedArray is recycled on both the match path
     * and the no-match path.
     */
    public int getEditionListIndex(long id) {
        if (id >= 1) {
	        TypedArray editionIds = getResources().obtainTypedArray(R.array.edition_ids);
	        for (int i = 0; i < editionIds.length(); i++) {
                if (id == editionIds.getInt(i, 0)) {
                    editionIds.recycle();
                    return i;
                }
	        }
	        editionIds.recycle();
        }

        return -1;
    }

    /**
     * The tracker session is started on first use with the account string and a dispatch period of
     * 25. Each event gets the category string, an action prefixed with "android_" and a value of
     * 0.
     */
    public void googleTrackEvent(String action, String label) {
		synchronized (G_TRACKER_LOCK) {
			if (googleAnalyticsTracker == null) {
				googleAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
				googleAnalyticsTracker.startNewSession(getString(R.string.ga_tracker_account), 25, this);
			}
		}

        googleAnalyticsTracker.trackEvent(
            getString(R.string.ga_tracker_category),
            "android_" + action,
            label,
            0);
    }

	public void trackCompanyEvent(String action, CompanyDetailed c) {
		if (c != null) {
			trackCompanyEvent(action, c.id, c.urlName);
		}
	}

	/**
	 * Skipped unless the id is at least 1 and the URL name is not blank. The analytics label joins
	 * them, so "shop" and 42 give "shop_42", and a STAT_COMPANY call is also sent with the same
	 * prefixed action.
	 */
	public void trackCompanyEvent(String action, long companyId, String cUrlName) {
		if (companyId < 1 || Util.isBlank(cUrlName)) {
			return;
		}
        googleTrackEvent(action, cUrlName + "_" + companyId);
		ApiCall call = new ApiCall(ApiMethod.STAT_COMPANY);
		call.addParam("id", companyId + "");
		call.addParam("action", "android_" + action);
		new YellStatRequest(this).execute(call);
	}

    /**
     * True only when an active network exists and its state is CONNECTED; false when there is no
     * connectivity manager or no active network.
     */
    public boolean hasConnection() {
        boolean conn = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null ) {
            NetworkInfo nInfo = cm.getActiveNetworkInfo();
            if (nInfo != null && NetworkInfo.State.CONNECTED == nInfo.getState()) {
                conn = true;
            } else {
                conn = false;
            }
        }

        return conn;
    }

    /**
     * Ids below 1 are ignored; otherwise a COMPANY node carrying the id in its state is pushed on
     * the current tab.
     */
    public void loadCompanyView(long companyId) {
    	if (companyId >= 1) {
    		HistoryNode node = new HistoryNode(HistoryNode.Type.COMPANY);
    		node.state.putLong("companyId", companyId);
    		pushView(node);
    	}
    }

    /**
     * Works like loadCompanyView, but pushes a USER_PROFILE node with the user id.
     */
    public void loadUserProfile(long userId) {
    	if (userId >= 1) {
    		HistoryNode node = new HistoryNode(HistoryNode.Type.USER_PROFILE);
    		node.state.putLong("userId", userId);
    		pushView(node);
    	}
    }

    /**
     * The switcher is tagged with a new token, and the service is given the URL, the token, the
     * display width and a Messenger that delivers its replies to an ImageLoadHandler for this
     * switcher.
     */
    public void addImageLoad(String url, ViewSwitcher vs) {
        String token = Util.token();
        vs.setTag(R.id.request_token_tag, token);
        startService(new WebImage(
                Util.parseUri(url),
                token,
                getWindowManager().getDefaultDisplay().getWidth(),
                new Messenger(new ImageLoadHandler(vs))).toIntent(this));
    }

    public boolean setPhoneClickListener(View view, final CompanyDetailed company, String phoneStr,
			boolean enableExplicitly) {
		// Every character except '+' and digits is removed, so "+1 (555) 010-20" becomes
		// "+155501020"; an empty result means no dial link.
		String phoneConv = (phoneStr == null) ? null : phoneStr.replaceAll("[^+0-9]", "").trim();
		final Uri phone =
				(Util.isEmpty(phoneConv)) ? null : Util.parseUri("tel:" + phoneConv);
		boolean result;
		// Returns true and sets a click listener that logs a "Call" event and opens the dialer
		// with the number. Otherwise the listener is removed. The view's enabled state changes
		// only when enableExplicitly is set.
		if (phone != null) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clicked) {
					trackCompanyEvent("Call", company);
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(phone);
					startActivity(callIntent);
				}
			});
			if (enableExplicitly) {
			    view.setEnabled(true);
			}
			result = true;
		} else {
			view.setOnClickListener(null);
			if (enableExplicitly) {
				view.setEnabled(false);
			}
			result = false;
		}

		return result;
	}

    /**
     * Passing -1 turns off the id check; otherwise null is returned unless the shown content has
     * the expected id.
     */
    public ViewGroup getCurrentContentView(int validateViewId) {
        ViewGroup current = getCurrentContentView();
        if (current == null || (validateViewId != -1 && current.getId() != validateViewId)) {
            current = null;
        }
        return current;
    }

	private ViewGroup getCurrentContentView() {
        ViewFlipper mainView = getCurrentTabMainView();
        // Returns the flipper's displayed child if it is a ViewGroup, else null.
        View v = mainView.getChildAt(mainView.getDisplayedChild());
        v = (v instanceof ViewGroup) ? (ViewGroup) v : null;
        return (ViewGroup) v;
	}

	/**
	 * Runs on the setup thread. The launch count is incremented and committed at once, and the
	 * settings bundle is then built from preferences.
	 */
	private void readSettings() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int launchCount = prefs.getInt(AppState.LAUNCH_COUNT.name, 0);
		SharedPreferences.Editor editor = prefs.edit();
		launchCount++;
		editor.putInt(AppState.LAUNCH_COUNT.name, launchCount);
		editor.commit();

		// A version counts as new when no version is saved or the saved code differs; if the code
		// cannot be read (-1), it is treated as not new.
		boolean isNewVersion = true;
		if (prefs.contains(AppState.APP_VERSION.name)) {
			int savedVersion = prefs.getInt(AppState.APP_VERSION.name, 0);
			int appVersion = getVersionCode();
			if (appVersion < 0 || savedVersion == appVersion) {
				isNewVersion = false;
			}
		}

		settings = new Bundle();
		String key = AppState.LAUNCH_COUNT.name;
		settings.putInt(key, launchCount);

        key = AppState.USER_EMAIL.name;
        if (!settings.containsKey(key)) {
            settings.putString(key, prefs.getString(key, ""));
        }
        key = AppState.USER_PASSWORD.name;
        if (!settings.containsKey(key)) {
            settings.putString(key, prefs.getString(key, ""));
        }
        key = AppState.USER_TYPE.name;
        if (!settings.containsKey(key)) {
            settings.putInt(key, prefs.getInt(key, 0));
        }
        key = AppState.USER_ID.name;
        if (!settings.containsKey(key)) {
            settings.putLong(key, prefs.getLong(key, 0));
        }
        key = AppState.EDITION.name;
        if (!settings.containsKey(key)) {
            settings.putLong(key, prefs.getLong(key, 0));
        }
        key = AppState.BOOKMARKS.name;
        if (!settings.containsKey(key)) {
            // Bookmarks are stored as comma-separated ids; "12,,34" gives [12, 34], and the key is
            // left out when no ids remain.
            String bmStr = prefs.getString(key, "");
            if (!Util.isBlank(bmStr)) {
                String[] bmArr = bmStr.split(",");
                List<Long> bmList = new ArrayList<Long>(bmArr.length);
                for (String bmId : bmArr) {
                    if (!Util.isBlank(bmId)) {
                        bmList.add(Long.parseLong(bmId));
                    }
                }
                if (!bmList.isEmpty()) {
                    long[] bookmarks = new long[bmList.size()];
                    for (int i = 0; i < bmList.size(); i++) {
                        bookmarks[i] = bmList.get(i);
                    }
                    settings.putLongArray(key, bookmarks);
                }
            }
        }

		// After an app update, FOR_CITY, SHOW_RATE_ME and the social tokens are not loaded. Since
		// writeSettings clears preferences before writing, they are then dropped at the next
		// pause.
		if (!isNewVersion) {
		    key = AppState.FOR_CITY.name;
	        if (!settings.containsKey(key)) {
	            settings.putBoolean(key, prefs.getBoolean(key, false));
	        }
			key = AppState.SHOW_RATE_ME.name;
			if (!settings.containsKey(key)) {
			    settings.putBoolean(key, prefs.getBoolean(key, true));
			}

			//social networks setup
			U().setAccessToken(UserType.FACEBOOK,
					prefs.getString(AppState.FB_ACESS_TOKEN.name, null),
					prefs.getLong(AppState.FB_TOKEN_EXPIRES.name, 0l));
			U().setAccessToken(UserType.VKONTAKTE,
					prefs.getString(AppState.VK_ACESS_TOKEN.name, null),
					prefs.getLong(AppState.VK_TOKEN_EXPIRES.name, 0l));
			U().setAccessToken(UserType.TWITTER,
					prefs.getString(AppState.TW_ACESS_TOKEN.name, null),
					0l, prefs.getString(AppState.TW_TOKEN_SECRET.name, null));
		}
	}

	/**
	 * Clears all stored preferences and writes back only the launch count, the version and the
	 * keys present in the bundle, so any key not written here is lost.
	 */
	private void writeSettings() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// The launch count comes from preferences, where readSettings already committed the new
		// value, not from the bundle.
		int launchCount = prefs.getInt(AppState.LAUNCH_COUNT.name, 1);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.putInt(AppState.LAUNCH_COUNT.name, launchCount);

		int appVersion = getVersionCode();
		if (appVersion >= 0) {
			editor.putInt(AppState.APP_VERSION.name, appVersion);
		}

		String key = AppState.USER_EMAIL.name;
		if (settings.containsKey(key)) {
			String email = settings.getString(key);
			editor.putString(key, (email != null) ? email.trim() : "");
		}
		key = AppState.USER_PASSWORD.name;
		if (settings.containsKey(key)) {
		    String password = settings.getString(key);
		    if (password == null) {
		        password = "";
		    }
			editor.putString(key, password);
		}
		key = AppState.USER_TYPE.name;
		if (settings.containsKey(key)) {
			editor.putInt(key, settings.getInt(key, 0));
		}
		key = AppState.USER_ID.name;
		if (settings.containsKey(key)) {
			editor.putLong(key, settings.getLong(key, 0));
		}
		key = AppState.EDITION.name;
		if (settings.containsKey(key)) {
			editor.putLong(key, settings.getLong(key, 0));
		}
		key = AppState.BOOKMARKS.name;
		if (settings.containsKey(key)) {
			long[] bookmarks = settings.getLongArray(key);
			if (bookmarks.length > 0) {
			    // Bookmarks [12, 34] are built as ",12,34", and the leading comma is removed to
			    // give "12,34"; an empty array removes the key.
			    StringBuilder sb = new StringBuilder();
                for (long bid : bookmarks) {
                    sb.append(",").append(bid);
                }
                editor.putString(key, sb.delete(0, 1).toString());
			} else {
			    editor.remove(key);
			}
		}
		key = AppState.SHOW_RATE_ME.name;
        if (settings.containsKey(key)) {
            editor.putBoolean(key, settings.getBoolean(key, true));
        }
		key = AppState.FOR_CITY.name;
        if (settings.containsKey(key)) {
            editor.putBoolean(key, settings.getBoolean(key, false));
        }

		//facebook
		Pair<String, ?> token = U().getAccessToken(UserType.FACEBOOK);
		// Facebook and VKontakte tokens are saved only with a Long expiry; any other pair removes
		// both stored keys.
		if (token != null && token.second instanceof Long) {
			editor.putString(AppState.FB_ACESS_TOKEN.name, (String) token.first);
			editor.putLong(AppState.FB_TOKEN_EXPIRES.name, (Long) token.second);
		} else {
			editor.remove(AppState.FB_ACESS_TOKEN.name);
			editor.remove(AppState.FB_TOKEN_EXPIRES.name);
		}

		//vkontakte
		token = U().getAccessToken(UserType.VKONTAKTE);
		if (token != null && token.second instanceof Long) {
			editor.putString(AppState.VK_ACESS_TOKEN.name, (String) token.first);
			editor.putLong(AppState.VK_TOKEN_EXPIRES.name, (Long) token.second);
		} else {
			editor.remove(AppState.VK_ACESS_TOKEN.name);
			editor.remove(AppState.VK_TOKEN_EXPIRES.name);
		}

		//twitter
		token = U().getAccessToken(UserType.TWITTER);
		// For Twitter, the pair's second value is the token secret String, not an expiry.
		if (token != null && token.second instanceof String) {
			editor.putString(AppState.TW_ACESS_TOKEN.name, (String) token.first);
			editor.putString(AppState.TW_TOKEN_SECRET.name, (String) token.second);
		} else {
			editor.remove(AppState.TW_ACESS_TOKEN.name);
			editor.remove(AppState.TW_TOKEN_SECRET.name);
		}

		editor.commit();
	}

	/**
	 * Returns the package's versionCode, or -1 if the package info cannot be found.
	 */
	private int getVersionCode() {
		int code = -1;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			code = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			//ignore
		}
		return code;
	}

	public ImHereOverlay getMyLocationOverlay() {
		return myLocationOverlay;
	}

	/**
	 * The map view is inflated once with built-in zoom controls; its click listener is cleared on
	 * every call.
	 */
	public MapView getMapView() {
		synchronized (MAPVIEW_LOCK) {
			if (mapView == null) {
				mapView = (MapView) getLayoutInflater().inflate(R.layout.map_view, null);
				mapView.setBuiltInZoomControls(true);
			}
			mapView.setOnClickListener(null);
			return mapView;
		}
	}

    public boolean hasCamera() {
        return hasCamera;
    }

	/**
	 * Keeps a URI for the picked or captured photo. A returned URI is compressed if needed, while
	 * a camera result that only carries a "data" Bitmap is compressed and written to a new URI. A
	 * cancelled or failed result stores null, which also clears any pending media.
	 */
	private void retrievePhotoFromActivity(int resultCode, Intent data) {
		Uri uri = null;
		if (resultCode == Activity.RESULT_OK && data != null) {
			uri = data.getData();
			if (uri == null) {
				if (data.hasExtra("data")) {
					Parcelable p = data.getExtras().getParcelable("data");
					if (p instanceof Bitmap) {
					    Bitmap b = ImageUtil.compressIfNeeded(getResources(), (Bitmap) p, R.dimen.review_photo_size_max, true);
						uri = b != null ? ImageUtil.writeBitmapToUri(this, b) : null;
					}
				}
			} else {
				uri = ImageUtil.compressedUriIfNeeded(this, uri, R.dimen.review_photo_size_max);
			}
		}
	    //concrete view is setup by observer next time, new view must be shown!
	    synchronized (OBSERVER_LOCK) {
            receivedMedia = uri;
        }
	}
}
