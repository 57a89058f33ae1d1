/*
 * Shows the company's point on a map with a marker. Once the user asks for directions, it fetches
 * a route from the device location to that point and draws it with a distance and duration label.
 * Map readiness and the DirectionsTask result arrive independently, and both lead to showRoute,
 * which draws only when it holds both a map and a route. directionsRequested is saved and
 * restored, so onMapReady and onResume can issue the route request again after recreation. A
 * running task is cancelled with the view.
 */
package com.evrevo.yell.fragment.company;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.image.ImageSize;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.model.Route;
import com.evrevo.yell.model.company.CompanyInfoParcelable;
import com.evrevo.yell.remote.DirectionsTask;
import com.evrevo.yell.remote.RequestListener;

import java.util.List;

public class MapFragment extends CompanyMapFragment implements View.OnClickListener, RequestListener {

	/**
	 * Saved-state key for directionsRequested, prefixed with the class name.
	 */
	public static final String DIRECTIONS_STATE_KEY = MapFragment.class.getName() + "_directions";

	private CompanyInfoParcelable companyInfo;
	private GoogleMap map;

	private Route routeInfo;
	private Polyline routePolyline;

	private View loadSpinner;
	private View directionsButton;
	private TextView routeLabel;

	private DirectionsTask routeTask;

	private boolean directionsRequested;

	@Override
	public String getTitle() {
		return "Map for company";
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.ru_yell_fragment_company_map;
	}

	@Override
	public String getTitleText(Context context) {
		// Falls back to the superclass title when there is no company or its name is blank.
		return companyInfo != null && !CommonUtils.isBlank(companyInfo.name) ? companyInfo.name
				: super.getTitleText(context);
	}

	@Override
	protected void onSaveCustomState(Bundle bundle) {
		writeParcelable(bundle, ExtraKey.COMPANY_INFO, (Parcelable) companyInfo);
		writeBoolean(bundle, DIRECTIONS_STATE_KEY, directionsRequested);
		super.onSaveCustomState(bundle);
	}

	@Override
	protected void onRestoreCustomState(Bundle bundle, boolean replace) {
		super.onRestoreCustomState(bundle, replace);
		// The company is re-read whenever replace is true. directionsRequested is read only while
		// false, so a restore never clears a pending request.
		if (replace || companyInfo == null) {
			companyInfo = readValue(CompanyInfoParcelable.class, bundle, ExtraKey.COMPANY_INFO, replace);
		}
		if (!directionsRequested) {
			directionsRequested = readBoolean(bundle, DIRECTIONS_STATE_KEY, replace);
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		super.onMapReady(map);

		final LatLng point = getPoint();
		this.map = map;

		if (point != null) {
			// The map is cleared before the marker is added, so repeated onMapReady calls leave a
			// single marker.
			map.clear();
			map.addMarker(YellViewHelper.createMarkerOptions(point));

			// With no route yet, the request only goes out if the user asked for directions.
			// Otherwise the held route is drawn on the new map.
			if (routeInfo == null) {
				requestDirections(point);
			}
			else {
				showRoute();
			}
		}
	}

	@Override
	public void onRequestError(TaskError error) {
		// Callbacks can arrive after the fragment is detached, and then no view is touched.
		if (isAdded()) {
			setVisible(loadSpinner, false);
			// Re-enables the button that onClick disabled. A null error hides the spinner but
			// shows no message.
			directionsButton.setEnabled(true);

			if (error != null) {
				getMainActivity().getUiController().showTaskError(error, R.string.ru_yell_load_error);
			}
		}
	}

	@Override
	public void onRequestSuccess(Object result) {
		if (isAdded()) {
			setVisible(loadSpinner, false);

			// Any result that is not a Route goes through onRequestError as LOAD_ERROR, which also
			// re-enables the button.
			if (result instanceof Route) {
				routeInfo = (Route) result;
				showRoute();
			}
			else {
				onRequestError(TaskError.LOAD_ERROR);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		loadSpinner = findViewOrNull(R.id.ru_yell_load_spinner);
		directionsButton = findViewOrNull(R.id.ru_yell_company_directions);
		directionsButton.setOnClickListener(this);
		updateDirectionsVisibility();
		routeLabel = (TextView) findViewOrNull(R.id.ru_yell_company_route_label);
	}

	@Override
	public void onClick(View v) {
		if (v == directionsButton) {
			// The button stays disabled only when requestDirections returns true because a task
			// started. In every other case, such as no point, no network or no location, it is
			// enabled again.
			directionsButton.setEnabled(false);
			final LatLng point = getPoint();
			if (point != null) {
				// The flag is set before the attempt, so even a failed attempt leaves the request
				// pending for onResume or onMapReady to retry.
				directionsRequested = true;
				if (requestDirections(point)) {
					return;
				}
			}
			directionsButton.setEnabled(true);
		}
	}

	@Override
	public void onDestroyView() {
		// The running route request is cancelled with the view. map is nulled so showRoute draws
		// nothing until onMapReady runs again.
		if (isRouteTaskRunning()) {
			routeTask.cancel();
		}

		map = null;
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		updateDirectionsVisibility();

		final LatLng point = getPoint();
		// Retries when a device location becomes available. A task already running only keeps the
		// button disabled, so no second task is started.
		if (point != null && getMainActivity().getLocation() != null) {
			if (isRouteTaskRunning()) {
				directionsButton.setEnabled(false);
			}
			else {
				requestDirections(point);
			}
		}
	}

	/**
	 * Returns true only when a new DirectionsTask was started. Nothing happens unless directions
	 * were requested and no task is running. Without network or location, a message is shown and
	 * false is returned.
	 */
	private boolean requestDirections(LatLng point) {

		if (directionsRequested && !isRouteTaskRunning()) {

			if (CommonUtils.isNetworkConnected(getMainActivity())) {
				final LatLng location = getMainActivity().getLocation();
				if (location != null) {
					setVisible(loadSpinner, true);
					routeTask = (DirectionsTask) new DirectionsTask(this, Pair.create(location, point)).execute();
					return true;
				}
				else {
					getMainActivity().getUiController().showMessageById(R.string.ru_yell_no_location);
				}
			}
			else {
				getMainActivity().getUiController().showMessageById(R.string.ru_yell_no_internet);
			}
		}

		return false;
	}

	private void updateDirectionsVisibility() {
		setVisible(routeLabel, false);
		// The button shows only when both the company point and a device location exist. The route
		// label stays hidden until showRoute fills it.
		setVisible(directionsButton, getPoint() != null && getMainActivity().getLocation() != null);
	}

	private boolean isRouteTaskRunning() {
		return CommonUtils.isTaskRunning(routeTask);
	}

	private void showRoute() {
		LatLngBounds.Builder boundsBuilder;
		ImageSize smallestSize;
		CameraUpdate update;
		List<LatLng> points;

		// Needs both a map and a route. onMapReady and onRequestSuccess both call this, so whichever
		// comes second draws the route.
		if (map != null && routeInfo != null) {
			// The previous polyline is removed so that a redraw does not leave two routes on the
			// map.
			if (routePolyline != null) {
				routePolyline.remove();
			}
			routePolyline = map.addPolyline(routeInfo.polyline);
			points = routePolyline.getPoints();

			// For a route with no points, the camera does not move and the label is not set.
			if (!CommonUtils.isEmptyCollection(points)) {
				boundsBuilder = LatLngBounds.builder();
				smallestSize = getMainActivity().getUiController().getScreenSize();

				for (LatLng point : points) {
					boundsBuilder.include(point);
				}

				// Fits every route point into the screen-sized area with 50 dp of padding.
				update = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), smallestSize.width,
						smallestSize.height, CommonUtils.roundDipToPixels(getMainActivity(), 50));
				map.animateCamera(update);
				setVisible(directionsButton, false);

				boolean hasDistance = routeInfo.distance > 0;
				boolean hasDuration = routeInfo.duration > 0;

				if (hasDuration || hasDistance) {
					final StringBuilder route = new StringBuilder();

					// Distance is split into whole thousands and the remainder. For example, 2350
					// gives "2 km 350 m", 2000 gives "2 km " and 800 gives "800 m", with units
					// taken from string resources.
					if (routeInfo.distance >= 1000) {
						route.append(routeInfo.distance / 1000).append(" ")
								.append(getString(R.string.ru_yell_distance_km)).append(" ");
					}
					if (hasDistance && (routeInfo.distance % 1000) > 0) {
						route.append(routeInfo.distance % 1000).append(" ")
								.append(getString(R.string.ru_yell_distance_m));
					}

					if (hasDuration && hasDistance) {
						// Trims the trailing space left by a whole-km distance before ", ", so
						// 2000 and 300 give "2 km, 5 min".
						route.setLength(route.toString().trim().length());
						route.append(", ");
					}

					// Duration is split the same way with 3600 and 60. For example, 3900 gives "1
					// h 5 min", 3630 gives "1 h" because 30 is under a minute, and 45 gives the
					// less-than text followed by "1 min".
					if (routeInfo.duration >= 3600) {
						route.append(routeInfo.duration / 3600).append(" ")
								.append(getString(R.string.ru_yell_duration_h)).append(" ");
					}

					if (hasDuration) {
						boolean minutesAdded = false;
						if ((routeInfo.duration % 3600) >= 60) {
							route.append((routeInfo.duration % 3600) / 60);
							minutesAdded = true;
						}
						else if (routeInfo.duration < 60) {
							route.append(getString(R.string.ru_yell_less_than)).append(" 1");
							minutesAdded = true;
						}

						if (minutesAdded) {
							route.append(" ").append(getString(R.string.ru_yell_duration_min));
						}
					}

					// The final trim drops the trailing space left after a whole-hour duration or
					// a distance-only km value.
					routeLabel.setText(route.toString().trim());
					setVisible(routeLabel, true);
				}
			}
		}
	}
}
