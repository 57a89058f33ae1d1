/*
 * Static helpers connect app screens to Android and Google Maps APIs. They pack API requests into
 * service intents, size map cameras to a view, set fragment arguments, run view animations, and
 * turn clicks on company, photo, phone, email and profile views into screen changes. Most click
 * handlers look up the hosting MainActivity through getMainActivity and do nothing when it is
 * null. Map helpers chain in one direction: cameraForDefaultRadius calls cameraForRadius, which
 * calls boundsAroundPoint and then cameraForBounds. Both animation helpers first clear running
 * animations on every given view and only then start one shared Animation on each.
 */
package com.evrevo.yell;

import android.app.Activity;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.image.ImageSize;
import com.evrevo.yell.fragment.ActionModeFragment;
import com.evrevo.yell.fragment.GuideDetailFragment;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.model.Photo;
import com.evrevo.yell.model.company.Company;
import com.evrevo.yell.model.company.CompanyInfoParcelable;
import com.evrevo.yell.model.company.CompanySummary;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.view.ViewHidingAnimationListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Помощник для вьюшек.
 */
public class YellViewHelper {

  /**
   * The extra key string must match the one getApiRequest reads, or the service gets no request.
   */
  public static Intent buildApiIntent(ApiRequest request, Context context, Class<? extends Service> serviceClass) {
    Intent intent = new Intent(context, serviceClass);
    intent.putExtra("com.evrevo.yell.ApiRequestExtraKey", request);
    return intent;
  }

  /**
   * Копия бандла, из которой убраны ключи из пакета приложения (removeAppKeys == true)
   * либо все остальные ключи (removeAppKeys == false).
   */
  public static Bundle filterBundle(Bundle bundle, boolean removeAppKeys) {
    Bundle result;
    if (bundle == null) {
      result = null;
    } else if (bundle.isEmpty()) {
      result = Bundle.EMPTY;
    } else {
      // Works on a copy, so the caller's bundle is never changed; keys are removed through the
      // key-set iterator of that copy.
      result = new Bundle(bundle);
      Iterator<String> keys = result.keySet().iterator();
      while (keys.hasNext()) {
        // Compares two booleans, so a key is dropped when its prefix match equals removeAppKeys.
        // With removeAppKeys true, "com.evrevo.yell.X" is removed and "android:foo" kept; with
        // false it is the other way round.
        if (removeAppKeys == keys.next().startsWith(YellApplication.class.getPackage().getName())) {
          keys.remove();
        }
      }
    }
    return result;
  }

  public static CameraUpdate cameraForRadius(LatLng center, double radiusMeters, ImageSize viewSize, Context context) {
    return cameraForBounds(boundsAroundPoint(center, radiusMeters, viewSize), viewSize, context);
  }

  /**
   * @see #cameraForRadius(com.google.android.gms.maps.model.LatLng, double, com.evrevo.common.image.ImageSize, android.content.Context)
   */
  public static CameraUpdate cameraForDefaultRadius(LatLng center, ImageSize viewSize, Context context) {
    // The default span is 500 metres across the longer side of the view (see boundsAroundPoint).
    return cameraForRadius(center, 500d, viewSize, context);
  }

  /**
   * See {@link CameraUpdateFactory#newLatLngBounds(LatLngBounds, int, int, int)}
   */
  public static CameraUpdate cameraForBounds(LatLngBounds bounds, ImageSize viewSize, Context context) {
    // Padding comes from a dimension resource. Passing the view size explicitly lets the update be
    // built before the map has been laid out.
    int padding = CommonUtils.getDimensionPixelSize(context, R.dimen.ru_yell_map_bounds_padding);
    return CameraUpdateFactory.newLatLngBounds(bounds, viewSize.width, viewSize.height, padding);
  }

  /**
   * Replaces any arguments the fragment already had with a new bundle that holds only this entry.
   */
  public static Bundle putFragmentParcelable(Fragment fragment, ExtraKey key, Parcelable value) {
    Bundle bundle = new Bundle();
    bundle.putParcelable(key.toString(), value);
    fragment.setArguments(bundle);
    return bundle;
  }

  /**
   * radiusMeters is the full span along the longer side of the image, and the shorter side is
   * scaled to keep the aspect ratio. For width 800, height 400 and radius 500, halfWidth is 250
   * and halfHeight is 400*250/800 = 125, giving a box 500 m wide and 250 m tall. Width and height
   * are expected to be positive.
   */
  public static LatLngBounds boundsAroundPoint(LatLng center, double radiusMeters, ImageSize imageSize) {
    double halfHeight, halfWidth;
    if (imageSize.width > imageSize.height) {
      halfWidth = radiusMeters / 2;
      halfHeight = imageSize.height * halfWidth / imageSize.width;
    } else {
      halfHeight = radiusMeters / 2;
      halfWidth = imageSize.width * halfHeight / imageSize.height;
    }

    // Headings 0, 180, 270 and 90 give the points north, south, west and east of the centre. The
    // bounds are then built from the south-west and north-east corners.
    LatLng north = SphericalUtil.computeOffset(center, halfHeight, 0);
    LatLng south = SphericalUtil.computeOffset(center, halfHeight, 180);
    LatLng west = SphericalUtil.computeOffset(center, halfWidth, 270);
    LatLng east = SphericalUtil.computeOffset(center, halfWidth, 90);
    return new LatLngBounds(new LatLng(south.latitude, west.longitude), new LatLng(north.latitude, east.longitude));
  }

  /**
   * The cast is unchecked, so the caller's chosen T must match the real adapter type or the
   * assignment fails at the call site. A HeaderViewListAdapter is unwrapped so callers get the
   * adapter behind the header and footer views.
   */
  public static <T extends ListAdapter> T getUnwrappedAdapter(ListView listView) {
    T adapter;
    if (listView == null) {
      adapter = null;
    } else {
      adapter = (T) listView.getAdapter();
      if (adapter instanceof HeaderViewListAdapter) {
        adapter = (T) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
      }
    }
    return adapter;
  }

  /**
   * Anchor (0.5, 1) puts the bottom centre of the icon on the position, so the tip of the pin
   * marks the point.
   */
  public static MarkerOptions createMarkerOptions(LatLng position) {
    return new MarkerOptions()
        .position(position)
        .anchor(0.5f, 1)
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ru_yell_map_marker_active));
  }

  public static void configureMap(GoogleMap map, boolean showMyLocationButton) {
    map.setIndoorEnabled(false);
    // Enabling the my-location layer requires location permission to be granted.
    map.setMyLocationEnabled(showMyLocationButton);
    map.getUiSettings().setMyLocationButtonEnabled(showMyLocationButton);
  }

  /**
   * Returns null when the view is null or its context does not resolve to a MainActivity; every
   * caller here checks for null.
   */
  public static MainActivity getMainActivity(View view) {
    MainActivity activity = null;
    if (view != null) {
      Activity hostActivity = CommonUtils.getActivity(view.getContext());
      if (hostActivity instanceof MainActivity) {
        activity = (MainActivity) hostActivity;
      }
    }
    return activity;
  }

  public static ActionModeFragment createFragmentWithId(int resId) {
    ActionModeFragment fragment = new ActionModeFragment();
    // A resource id of 0 means none, so no argument is stored.
    if (resId != 0) {
      CommonUtils.setIntArgument(fragment, ActionModeFragment.ACTION_MODE_KEY, resId);
    }
    return fragment;
  }

  public static ApiRequest getApiRequest(Intent intent) {
    return (ApiRequest) intent.getParcelableExtra("com.evrevo.yell.ApiRequestExtraKey");
  }

  public static void putFragmentLong(Fragment fragment, ExtraKey key, long value) {
    // ExtraKey.toString() is the bundle key, so writers and readBundleValue must use the same
    // ExtraKey.
    CommonUtils.setLongArgument(fragment, key.toString(), value);
  }

  public static <T> T readBundleValue(Class<T> type, Bundle bundle, ExtraKey key) {
    return CommonUtils.getBundleValue(type, bundle, key.toString());
  }

  public static void openAddCompanyUrl(Context context) {
    CommonUtils.openUrl(context.getString(R.string.ru_yell_add_company_url), context);
  }

  public static void setPageListener(ViewPager viewPager, ViewPager.OnPageChangeListener listener) {
    // Clearing first makes the given listener the only one, so repeated calls do not stack
    // listeners.
    viewPager.clearOnPageChangeListeners();
    viewPager.addOnPageChangeListener(listener);
  }

  public static void setDrawerUnlocked(DrawerLayout layout, boolean unlocked) {
    // False locks the drawer closed, which blocks the swipe gesture, rather than just closing it.
    layout.setDrawerLockMode(unlocked ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }

  public static void animateViews(View target, int resId, Runnable endAction, View... otherAnimated) {
    // A null target skips everything, including the other views.
    if (target != null) {
      Animation animation = AnimationUtils.loadAnimation(target.getContext(), resId);
      if (endAction != null) {
        // The listener is added only for a non-null endAction, so RunnableAnimationListener never
        // runs a null Runnable.
        animation.setAnimationListener(new RunnableAnimationListener(endAction));
      }
      // All views are made visible and cleared before any animation starts. A fade-in on a hidden
      // view would otherwise play invisibly.
      resetAnimation(target);
      if (otherAnimated != null) {
        for (View view : otherAnimated) {
          resetAnimation(view);
        }
      }

      // The same Animation instance is started on the target and on each other view.
      target.startAnimation(animation);
      if (otherAnimated != null) {
        for (View view : otherAnimated) {
          view.startAnimation(animation);
        }
      }
    }
  }

  /**
   * {@link #animateViews(android.view.View, int, Runnable, android.view.View[])} с пустым коллбэком
   */
  public static void animateViews(View target, int resId, View... otherAnimated) {
    animateViews(target, resId, null, otherAnimated);
  }

  public static void showEditionFragment(View view, long companyId, long editionId) {
    // Ids of 0 or below are ignored; editionId is passed on unchecked.
    if (companyId > 0) {
      MainActivity activity = getMainActivity(view);
      if (activity != null) {
        GuideDetailFragment fragment = new GuideDetailFragment();
        Bundle args = new Bundle();
        args.putLong(GuideDetailFragment.GUIDE_ID_KEY, companyId);
        args.putLong(ExtraKey.EDITION_ID.toString(), editionId);
        fragment.setArguments(args);
        activity.getScreenController().openFragment(fragment);
      }
    }
  }

  public static void openGalleryFromView(View view, Bundle extras, int pos, List<Photo> photoList) {
    YellViewHelper.openGallery(getMainActivity(view), extras, pos, photoList);
  }

  /**
   * Ссылка на компанию открыта, собираем аналитику.
   * @param view обработчик нажатия
   * @param href адрес ссылки
   * @param company компания
   * @param title текст ссылки
   */
  public static void handleCompanyLink(View view, String href, Company company, String title) {
    MainActivity activity = YellViewHelper.getMainActivity(view);
    if (activity != null) {
      // The href is normalized first, and a blank result opens nothing. The analytics event is
      // sent only when both company and title are present, and always before the URL is opened.
      String url = CommonUtils.normalizeUrl(href, false);
      if (!CommonUtils.isBlank(url)) {
        if (company != null && !CommonUtils.isBlank(title)) {
          activity.getAnalytics().trackCompanyEvent(title, company);
        }
        CommonUtils.openUrl(url, activity);
      }
    }
  }

  /**
   * The view must not be null, since its tag is read directly. A CompanySummary tag opens or shows
   * the company, a Long tag is a company id opened in a CompanyFragment, and any other tag is
   * ignored.
   */
  public static void openCompanyTag(View view, boolean openComapny) {
    MainActivity activity = YellViewHelper.getMainActivity(view);
    if (view.getTag() instanceof CompanySummary) {
      CompanySummary company = (CompanySummary) view.getTag();
      if (openComapny) {
        // openCompany does its own null check on activity, so this path needs no guard here.
        openCompany(activity, company);
      } else if (activity != null) {
        activity.getUiController().showCompany(company);
      }
    } else if (view.getTag() instanceof Long) {
      if (activity != null) {
        CompanyFragment fragment = new CompanyFragment();
        YellViewHelper.putFragmentLong(fragment, ExtraKey.COMPANY_ID, (Long) view.getTag());
        activity.getScreenController().openFragment(fragment);
      }
    }
  }

  public static void openGallery(MainActivity mainActivity, Bundle extras, int pos, List<Photo> photoList) {
    // Does nothing for a missing activity or list, or for a position outside the list.
    if (mainActivity != null && photoList != null && pos >= 0 && pos < photoList.size()) {
      ArrayList<Photo> gallery = new ArrayList<Photo>();
      // Null photos and photos with a blank URL are dropped. Each one dropped at or before pos
      // moves pos back by one, so the index still points at the tapped photo in the filtered list.
      // For [A, null, B, C] with pos 2, the null shifts pos to 1, which is B in [A, B, C].
      for (int i = 0; i < photoList.size(); i++) {
        Photo photo = photoList.get(i);
        if (photo != null && !CommonUtils.isBlank(photo.photoUrl)) {
          gallery.add(photo);
        } else if (i <= pos) {
          pos--;
        }
      }

      if (!gallery.isEmpty()) {
        // If the tapped photo itself was dropped, pos lands on the previous valid photo. A leading
        // invalid photo makes pos -1, which is clamped to 0.
        pos = Math.max(0, Math.min(pos, gallery.size() - 1));
        Intent intent = new Intent(mainActivity, GalleryActivity.class);
        intent.putParcelableArrayListExtra(ExtraKey.PHOTO_LIST.toString(), gallery);
        intent.putExtra(GalleryActivity.PHOTO_ITEM_INDEX, pos);
        if (!CommonUtils.isBundleEmpty(extras)) {
          // Extras are added after the list and index, so an extra with the same key replaces
          // them.
          intent.putExtras(extras);
        }
        mainActivity.startActivity(intent);
      }
    }
  }

  public static void openCompany(MainActivity activity, CompanySummary company) {
    // Ids below 1 are treated as invalid and ignored.
    if (activity != null && company != null && company.id >= 1) {
      // Ads with ad statistics open CompanyFragment directly, carrying the stat source. Every
      // other company goes through the UI controller.
      if (company.isAd && !CommonUtils.isBlank(company.adStat)) {
        CompanyFragment fragment = new CompanyFragment();
        Bundle args = new Bundle();
        args.putParcelable(ExtraKey.COMPANY_INFO.toString(), new CompanyInfoParcelable(company));
        args.putString(CompanyFragment.STAT_SOURCE_KEY, company.adStat);
        fragment.setArguments(args);
        activity.getScreenController().openFragment(fragment);
      } else {
        activity.getUiController().showCompany(company);
      }
    }
  }

  public static void copyToClipboard(MainActivity activity, String label, String text) {
    if (activity != null) {
      // Before Honeycomb only the old text clipboard exists, so the label is used only on newer
      // systems.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        //noinspection deprecation
        ((android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
      } else {
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText(label, text));
      }
      // The "copied" message is shown on both API paths.
      activity.getUiController().showMessageById(R.string.ru_yell_copied);
    }
  }

  /**
   * Отправка email через стандартные приложения android.
   *
   * @param address   кому отправляем
   * @param subject   заголовок письма
   * @param text      сообщение
   * @param requestCode системный код запроса для {@link android.app.Activity#onActivityResult(int, int, Intent)}
   */
  public static void sendEmail(MainActivity activity, String address, String subject, CharSequence text, int requestCode) {
    // The message/rfc822 type narrows the match to email apps. When no app matches, an error
    // message is shown instead of the chooser.
    Intent intent = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
    if (canHandleIntent(intent, activity)) {
      if (!CommonUtils.isBlank(address)) {
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
      }

      if (!CommonUtils.isBlank(subject)) {
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      }

      // Kept as a CharSequence, so styled text passes through unchanged.
      if (text != null && text.length() > 0) {
        intent.putExtra(Intent.EXTRA_TEXT, text);
      }

      activity.startActivityForResult(
          Intent.createChooser(intent, activity.getString(R.string.ru_yell_send_email)),
          requestCode
      );

    } else {
      activity.getUiController().showMessageById(R.string.ru_yell_cant_send_email);
    }
  }

  public static boolean canHandleIntent(Intent intent, Context context) {
    // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which is what
    // startActivity with an implicit intent needs.
    return !CommonUtils.isEmptyCollection(context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY));
  }

  public static boolean isDrawerLockedClosed(DrawerLayout drawerLayout, ListView navigationDrawer) {
    // Only LOCK_MODE_LOCKED_CLOSED counts; an unlocked drawer or one locked open gives false.
    return drawerLayout.getDrawerLockMode(navigationDrawer) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
  }

  /**
   * Открывает экран звонка.
   *
   * @return успешно ли
   */
  public static boolean dialPhone(View view, Uri phoneUri, Company company) {
    MainActivity activity = getMainActivity(view);
    boolean dialed = false;
    // Returns false when there is no MainActivity or no phone URI. The call event is tracked
    // before the dialer starts, so it is counted even if starting fails.
    if (activity != null && phoneUri != null) {
      if (company != null) {
        activity.getAnalytics().trackCompanyEvent("Call", company);
      }

      // ACTION_DIAL only opens the dialer with the number filled in, and needs no call permission.
      Intent intent = new Intent(Intent.ACTION_DIAL);
      intent.setData(phoneUri);
      dialed = CommonUtils.startActivitySafely(intent, activity);
    }
    return dialed;
  }

  public static void updateTagState(View view) {
    // Same routing as a tag click, but a CompanySummary tag is always shown through the UI
    // controller and never opened as an ad fragment.
    openCompanyTag(view, false);
  }

  /**
   * Аналогично {@link #animateViews(android.view.View, int, Runnable, android.view.View[])}, но слушателем
   * анимации всегда служит {@link com.evrevo.yell.view.ViewHidingAnimationListener}.
   *
   * @see com.evrevo.yell.view.ViewHidingAnimationListener
   */
  public static void fadeOutViews(View target, int resId, Runnable endAction, View... otherAnimated) {
    if (target != null) {
      // Unlike animateViews, views are not made visible first, and the listener is set even when
      // endAction is null.
      Animation animation = AnimationUtils.loadAnimation(target.getContext(), resId);
      // The listener receives the target and the other views together with endAction.
      animation.setAnimationListener(new ViewHidingAnimationListener(target, endAction, otherAnimated));
      target.clearAnimation();
      if (otherAnimated != null) {
        for (View view : otherAnimated) {
          view.clearAnimation();
        }
      }

      target.startAnimation(animation);
      if (otherAnimated != null) {
        for (View view : otherAnimated) {
          view.startAnimation(animation);
        }
      }
    }
  }

  /**
   * {@link #fadeOutViews(android.view.View, int, Runnable, android.view.View[])} с пустым коллбэком
   */
  public static void fadeOutViews(View target, int resId, View... otherAnimated) {
    fadeOutViews(target, resId, null, otherAnimated);
  }

  public static void openProfileFromTag(View view) {
    // Only a Long tag is treated as a user id, whose profile opens; other tags are ignored.
    if (view.getTag() instanceof Long) {
      MainActivity activity = YellViewHelper.getMainActivity(view);
      if (activity != null) {
        activity.getUiController().showProfile((Long) view.getTag());
      }
    }
  }

  public static void fadeIn(View view) {
    // Shorthand for animateViews with the short fade-in resource and no end callback.
    animateViews(view, R.anim.ru_yell_fade_in_short);
  }

  public static void fadeOut(View view) {
    // Shorthand for fadeOutViews with the short fade-out resource and no end callback.
    fadeOutViews(view, R.anim.ru_yell_fade_out_short);
  }

  private static void resetAnimation(View view) {
    if (view != null) {
      // Makes the view visible before clearing its animation, so a view hidden by an earlier
      // fade-out shows again.
      CommonUtils.setVisible(view, true);
      view.clearAnimation();
    }
  }

  /**
   * Adapts a Runnable to the animation end event only; the start and repeat callbacks do nothing.
   */
  private static class RunnableAnimationListener implements Animation.AnimationListener {

    private final Runnable endAction;

    private RunnableAnimationListener(Runnable endAction) {
      this.endAction = endAction;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      // Runs once for each animation end, on the thread that drives the animation.
      endAction.run();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
  }
}
