/*
 * A search form with a query field and a place field, each showing a sectioned hint list while it
 * has focus. Edits and focus changes go through refreshHints, which filters the cached adapter
 * locally and then posts a HintTask on the main-thread Handler. If the field text is unchanged 300
 * ms later, loadHints sends an API request, and onRequestSuccess rebuilds the adapter from the
 * result. Picking a hint fills a field, pins a metro or district chip, opens a company, or sets a
 * category and submits. The selections and both texts make up the state that saveState writes and
 * restoreActiveState reads back.
 */
package com.evrevo.yell.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.common.i.Consumer;
import com.evrevo.common.i.Tag;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.adapter.SectionedListAdapter;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.model.ParcelableCategory;
import com.evrevo.yell.model.Category;
import com.evrevo.yell.model.District;
import com.evrevo.yell.model.Metro;
import com.evrevo.yell.model.SubwayStation;
import com.evrevo.yell.model.NamedEntity;
import com.evrevo.yell.model.SearchResult;
import com.evrevo.yell.model.SearchSuggestions;
import com.evrevo.yell.model.SimpleEntity;
import com.evrevo.yell.model.company.CompanySummary;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.ApiLoaderTask;
import com.evrevo.yell.remote.ArrayFieldsCheckRequest;
import com.evrevo.yell.remote.QueryTask;
import com.evrevo.yell.remote.RequestListener;
import com.evrevo.yell.contract.StateHolder;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener,
	AdapterView.OnItemClickListener, TextView.OnEditorActionListener, StateHolder, RequestListener
{
	// layout
	private View textBlock;
	private View categoryBlock;
	private View geoBlock;
	private View clearButton;
	private EditText searchField;
	private EditText geoField;
	private ListView hintList;
	private TextView editionButton;
	private TextView categoryLabel;
	private TextView geoLabel;

	// data
	private long pendingEditionId;
	/**
	 * Initial query text: the argument category name followed by the argument query. It is cleared
	 * once the user edits the search field, and saved under initWhatKey.
	 */
	private String initWhat;
	private ParcelableCategory category;
	private NamedEntity selectedEdition;
	private NamedEntity selectedMetro;
	private NamedEntity selectedDistrict;

	/**
	 * Hints for the search field; wheresAdapter holds hints for the place field. hintList shows
	 * one of them at a time, and onItemClick tells which by reference.
	 */
	private SectionedListAdapter queriesAdapter;
	private SectionedListAdapter wheresAdapter;
	private Handler handler;
	/**
	 * A single reusable runnable; requestHints removes it from the handler and reposts it with the
	 * newest query, so only the last edit within 300 ms leads to a request.
	 */
	private HintTask hintTask;
	/**
	 * The in-flight hint request. It is cancelled before each new one, on focus change and in
	 * onStop, so stale results rarely reach onRequestSuccess.
	 */
	private ApiLoaderTask<?> hintRequest;
	private EditionCallback editionCallback;
	/**
	 * Lazy caches of the history lists. submitSearch sets them to null after adding a new entry,
	 * so the next read rebuilds them.
	 */
	private List<NamedEntity> previousQueries;
	private List<NamedEntity> previousWheres;
	private List<Metro> popularCategories;

	/**
	 * Raised around programmatic setText/append so the TextWatcher callbacks neither refresh hints
	 * nor clear initWhat.
	 */
	private boolean ignoreTextChanges;
	/**
	 * Snapshot of both field texts, taken in onPause and submitSearch and written back into the
	 * fields by restoreFields.
	 */
	private String searchWhat;
	private String searchWhere;

	private static final String initWhatKey = SearchFragment.class.getName() + "_init_what";

	// statics

	private static class AnimationEndListener extends WeakRefHolder<SearchFragment> implements Animation.AnimationListener
	{
		/**
		 * Attached only to enter animations by onCreateAnimation; the fragment is held weakly so a
		 * pending animation does not keep it alive.
		 */
		private AnimationEndListener(SearchFragment ref)
		{
			super(ref);
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			// The search card is hidden only if the fragment is still attached; the reference is
			// dropped afterwards in either case.
			SearchFragment fragment = getReferent();
			if (fragment != null && fragment.isAdded())
				fragment.getMainActivity().getScreenController().hideSearchCard();
			clear();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}
	}

	private static class HintTask  extends WeakRefHolder<SearchFragment> implements Runnable
	{
		/**
		 * Query captured when the task was posted; requestHints has already turned anything
		 * shorter than 3 characters into an empty string.
		 */
		private String query;
		private boolean isGeo;

		private HintTask(SearchFragment ref)
		{
			super(ref);
		}

		private void setQuery(String query, boolean isGeo)
		{
			this.query = query;
			this.isGeo = isGeo;
		}

		/**
		 * Loads hints only when the posted query still matches the field, otherwise reposts with
		 * the current text. Example: posted "ab" becomes "", the field still reads "ab" which also
		 * becomes "", so both are blank and loadHints("") runs. Posted "cafe" while the field now
		 * reads "cafes" calls requestHints("cafes") for another 300 ms wait.
		 */
		@Override
		public void run()
		{
			SearchFragment fragment = getReferent();
			if (fragment == null)
				return;

			EditText textField = isGeo ? fragment.geoField : fragment.searchField;
			// Nothing is requested for a field that lost focus or whose view is gone.
			if (textField == null || !textField.hasFocus())
				return;

			String query = fragment.getQueryText(textField);
			if (query == null || query.length() < 3)
				query = "";
			if ((CommonUtils.isBlank(this.query) && CommonUtils.isBlank(query)) || (this.query != null &&
				this.query.length() > 2 && this.query.equals(query)))
			{
				fragment.loadHints(this.query, isGeo);
			}
			else
				fragment.requestHints(query, isGeo);
		}
	}

	private static class EditionCallback extends  WeakRefHolder<SearchFragment> implements Consumer<Long>
	{
		private EditionCallback(SearchFragment ref)
		{
			super(ref);
		}

		@Override
		public void onResult(Long res)
		{
			SearchFragment fragment = getReferent();
			// A null pick is passed on as id 0.
			if (fragment != null)
				fragment.selectEdition(res == null ? 0 : res);
		}
	}

	private String getQueryText(EditText textField)
	{
		// Runs of whitespace collapse to one space, so "pizza   near" becomes "pizza near". A
		// missing or empty field yields "".
		return textField == null || textField.length() == 0 ? "" : CommonUtils.getTextString(textField, true).replaceAll("\\s+", " ");
	}

	private void selectEdition(long id)
	{
		// Acts only when the edition list knows a name for the id.
		String name = getMainActivity().getEditions().getName(id);
		if (!CommonUtils.isBlank(name))
		{
			NamedEntity newEdition = NamedEntity.create(id, name);
			boolean changed = selectedEdition == null || selectedEdition.id != id;
			// Switching to a different edition drops the metro and district picks and hides their
			// chip; reselecting the same id keeps them.
			if (changed)
			{
				selectedDistrict = selectedMetro = null;
				setVisible(geoBlock, false);
			}
			selectedEdition = newEdition;
			updateEditionLabel();
			// Hints are refreshed only on an actual change, for the search field if it has focus,
			// otherwise for the place field.
			if (changed)
				refreshHints(searchField.hasFocus() ? searchField : geoField);
		}
	}

	private void updateAdapter(SectionedListAdapter adapter, SparseArray<List<NamedEntity>> items, String filter)
	{
		if (!isAdded() || adapter == null)
			return;
		// A null items argument means a local refresh: a blank filter resets the list (plus
		// popular categories for queries), and otherwise the current items are filtered in place.
		if (items == null)
		{
			if (CommonUtils.isBlank(filter))
			{
				adapter.clearItems();
				if (adapter == queriesAdapter)
					addPopularCategories(adapter, filter);
			}
			else
				adapter.filterItems(filter);
		}
		else
		{
			adapter.clearItems();
			// SparseArray iterates keys in ascending order, so sections appear in order of their
			// string resource ids, not in the order they were put.
			for (int i = 0; i < items.size(); i++)
				adapter.addItems(items.keyAt(i), items.valueAt(i));
			List<NamedEntity> previous = null;
			if (adapter == queriesAdapter)
				previous = getPreviousQueries();
			else if (adapter == wheresAdapter)
				previous = getPreviousWheres();
			// The history section is appended last and filtered by the same text as the server
			// sections.
			adapter.addFilteredItems(R.string.ru_yell_previous_queries, previous, filter);
		}
		hintList.setAdapter(adapter);
		// The list is hidden whenever the adapter ends up empty.
		setVisible(hintList, !adapter.isEmpty());
		adapter.notifyDataSetChanged();
	}

	private void fillSuggestion(NamedEntity what, EditText textField)
	{
		// Replaces the field text with the picked name plus a trailing space. For example "Pizza"
		// leaves "Pizza " with the cursor at the end, because append places it there.
		ignoreTextChanges = true;
		textField.setText("");
		textField.append(what.name);
		textField.append(" ");
		ignoreTextChanges = false;
		CommonUtils.showKeyboard(textField);
	}

	private void selectSuggestion(NamedEntity where, boolean focusOnField)
	{
		// When called from restoreFields (focusOnField false) the caller already holds
		// ignoreTextChanges, so it is neither raised nor lowered here.
		if (focusOnField)
			ignoreTextChanges = true;
		CommonUtils.setText(geoLabel, where.name);
		setVisible(geoBlock, true);

		// Trims the typed place text that the chip now covers.
		completeSuggestion(where, geoField);
		updatePlaceHint();
		if (focusOnField)
		{
			ignoreTextChanges = false;
			CommonUtils.showKeyboard(geoField);
		}
	}

	private void showEditionName(String editionName)
	{
		CommonUtils.setText(editionButton, editionName);
		setVisible(editionButton, !CommonUtils.isBlank(editionName));
	}

	private void requestHints(String what, boolean forWhere)
	{
		if (handler == null)
			return;
		// Queries shorter than 3 characters are sent as "", which asks for default hints instead
		// of matches.
		if (what == null || what.length() < 3)
			what = "";
		if (hintTask != null)
			handler.removeCallbacks(hintTask);
		else
			hintTask = new HintTask(this);
		hintTask.setQuery(what, forWhere);
		handler.postDelayed(hintTask, 300);
	}

	private void submitSearch(boolean hideKeyboard)
	{
		if (hideKeyboard)
			hideKeyboard();
		searchWhat = getQueryText(searchField);
		searchWhere = getQueryText(geoField);
		boolean hasWhat = !CommonUtils.isBlank(searchWhat);
		// Nothing happens without either query text or a category.
		if (hasWhat || category != null)
		{
			if (hasWhat)
			{
				// Each new history entry invalidates the matching cache so the next hint list
				// shows it.
				getMainActivity().getUiController().addSearchHint(searchWhat);
				previousQueries = null;
			}
			if (!CommonUtils.isBlank(searchWhere))
			{
				getMainActivity().getUiController().addGeoHint(searchWhere);
				previousWheres = null;
			}
			// The state bundle built by saveState is what reaches the results screen.
			Bundle tagsBundle = getState();
			Bundle extras = new Bundle();
			if (category != null)
			{
				ArrayList<String> tags = new ArrayList<>();
				tags.add(category.name);
				extras.putStringArrayList("search_tags", tags);
			}
			if (selectedEdition != null || selectedMetro != null || selectedDistrict != null)
			{
				ArrayList<String> tags = new ArrayList<>();
				if (selectedEdition != null)
					tags.add(selectedEdition.name);
				if (selectedMetro != null)
					tags.add(selectedMetro.name);
				if (selectedDistrict != null)
					tags.add(selectedDistrict.name);
				extras.putStringArrayList("location_tags", tags);
			}
			startSearch(tagsBundle);
		}
	}

	private boolean addPopularCategories(SectionedListAdapter adapter, String filter)
	{
		// Popular categories show only with an empty filter, no category chip and no known
		// location. The method returns true in that case even if there are none to add.
		if (CommonUtils.isBlank(filter) && category == null && getMainActivity().getLocation() == null)
		{
			if (popularCategories == null)
			{
				List<Metro> allCategories = getMainActivity().getUiController().getTopCategories();
				if (!CommonUtils.isEmptyCollection(allCategories))
					popularCategories = allCategories.subList(0, Math.min(allCategories.size(), 6));
			}
			if (popularCategories != null)
				adapter.addItems(R.string.ru_yell_popular_categories, popularCategories);
			return true;
		}
		else
			return false;
	}

	private void refreshHints(EditText forField)
	{
		// A result for the old text must not overwrite the list after the text changed.
		cancelHintRequest();
		if (forField != null)
		{
			boolean forWhere;
			SectionedListAdapter adapter;
			if (forField == searchField)
			{
				adapter = queriesAdapter;
				forWhere = false;
			}
			else if (forField == geoField)
			{
				adapter = wheresAdapter;
				forWhere = true;
			}
			else
				return;
			String query = getQueryText(forField);
			// Immediate local filtering first, then the debounced server request.
			updateAdapter(adapter, null, query);
			requestHints(query, forWhere);
		}
	}

	private void completeSuggestion(NamedEntity where, EditText textField)
	{
		// If the picked name contains the whole typed text, the field is emptied; otherwise only
		// the leading words are kept when the last word matches. Example: "central park" against
		// "Park Kultury" gives lastIndexOf(" ") = 7, the tail "park" is contained, so the field
		// becomes "central ".
		if (textField.length() > 0)
		{
			String fieldValue = getQueryText(textField).toLowerCase();
			String suggestion = where.name.toLowerCase();
			textField.setText("");
			if (!suggestion.contains(fieldValue))
			{
				int index = fieldValue.lastIndexOf(" ");
				// The index bounds skip text that starts or ends with a space, where there is no
				// last word to match.
				if (index > 0 && index < (fieldValue.length() - 1) && suggestion.contains(fieldValue.substring(index + 1)))
					textField.append(fieldValue.substring(0, index + 1));
			}
		}
	}

	private void loadHints(String query, boolean forWhere)
	{
		cancelHintRequest();
		// Without a network connection no request is made and the list keeps its local content.
		if (CommonUtils.isNetworkConnected(getMainActivity()))
		{
			ApiRequest request = new ApiRequest(forWhere ? ApiMethod.GEO_HINTS : ApiMethod.SEARCH_HINTS);
			LatLng location = getMainActivity().getLocation();
			if (location != null)
				request.withLatLng(location);
			// The edition comes from the selection, else from the activity when no location is
			// known. If neither a location nor an edition id of at least 1 is available, the
			// request is dropped.
			if (selectedEdition != null)
				request.addLongParam("edition_id", selectedEdition.id);
			else if (location == null)
			{
				long editionId = getMainActivity().getEditionId();
				if (editionId < 1)
					return;
				request.addLongParam("edition_id", editionId);
			}
			// Category, metro and district narrow only search hints; geo hints are never filtered
			// by them.
			if (!forWhere)
			{
				if (category != null)
					request.addLongParam("category_id", category.id);
				if (selectedMetro != null)
					request.addLongParam("metro_id", selectedMetro.id);
				if (selectedDistrict != null)
					request.addLongParam("district_id", selectedDistrict.id);
			}
			request.addParam("check_last", "1");
			request.addParam("query", query);
			// Geo and search hints use different task types, and onRequestSuccess tells their results
			// apart by type.
			hintRequest = forWhere ? new QueryTask(this, request) : new ArrayFieldsCheckRequest(this, request);
			hintRequest.execute();
		}
	}

	private boolean isLocationSet()
	{
		// True when a location is known and either no edition is chosen or the chosen one is
		// pendingEditionId. Because && binds tighter than ||, the pending check applies only to a
		// non-null edition.
		return getMainActivity().getLocation() != null && (selectedEdition == null || pendingEditionId > 0 && selectedEdition.id == pendingEditionId);
	}

	/**
	 * Fills only the values that are still unset and returns whether anything was read.
	 */
	private boolean restoreActiveState(Bundle savedInstanceState)
	{
		boolean filled = false;
		if (savedInstanceState != null)
		{
			if (CommonUtils.isBlank(searchWhat))
			{
				searchWhat = getSearchWhat(savedInstanceState);
				filled = !CommonUtils.isBlank(searchWhat);
			}
			if (CommonUtils.isBlank(searchWhere))
			{
				searchWhere = readString(savedInstanceState, ExtraKey.SEARCH_WHERE, false);
				filled = filled || !CommonUtils.isBlank(searchWhere);
			}
			if (selectedEdition == null)
			{
				long editionId = readLong(savedInstanceState, ExtraKey.EDITION_ID, false);
				if (editionId > 0)
					selectedEdition = NamedEntity.create(editionId, "");
				filled = filled || selectedEdition != null;
			}
			if (selectedMetro == null)
			{
				selectedMetro = readEntity(savedInstanceState, ExtraKey.METRO_INFO, false);
				filled = filled || selectedMetro != null;
			}
			// A district is read only when there is no metro, so at most one of the two gets
			// restored.
			if (selectedMetro == null && selectedDistrict == null)
			{
				selectedDistrict = readEntity(savedInstanceState, ExtraKey.DISTRICT_INFO, false);
				filled = filled || selectedDistrict != null;
			}
			if (category == null)
			{
				category = readCategory(savedInstanceState, false);
				filled = filled || category != null;
			}
		}
		return filled;
	}

	private String getSearchWhat(Bundle state)
	{
		return readString(state, ExtraKey.SEARCH_WHAT, false);
	}

	private void restoreFields()
	{
		// All field writes below run with the watcher muted so they trigger no hint requests.
		ignoreTextChanges = true;
		CommonUtils.setText(searchField, "");
		if (!CommonUtils.isBlank(searchWhat))
		{
			searchWhat = searchWhat.trim();
			searchField.append(searchWhat);
		}
		setVisible(clearButton, searchField.length() > 0);
		showCategory();
		updateHint();
		// The chip is applied before the place text is written back. selectSuggestion may empty
		// the place field, so writing it afterwards keeps searchWhere intact.
		if (selectedMetro != null)
			selectSuggestion(selectedMetro, false);
		else if (selectedDistrict != null)
			selectSuggestion(selectedDistrict, false);
		CommonUtils.setText(geoField, "");
		if (!CommonUtils.isBlank(searchWhere))
		{
			searchWhere = searchWhere.trim();
			geoField.append(searchWhere);
		}
		if (selectedEdition != null && CommonUtils.isBlank(selectedEdition.name))
			selectedEdition.name = getMainActivity().getEditions().getName(selectedEdition.id);
		updateEditionLabel();
		// Without an edition or a location, the activity's default edition name is shown on the
		// button.
		if (selectedEdition == null && getMainActivity().getLocation() == null)
			showEditionName(getMainActivity().getEditions().getName(getMainActivity().getEditionId()));
		ignoreTextChanges = false;
	}

	private void showCategory()
	{
		if (category != null)
		{
			CommonUtils.setText(categoryLabel, category.name);
			setVisible(categoryBlock, true);
		}
	}

	private void saveState(Bundle outState)
	{
		if (outState != null)
		{
			// This mutates the live fields: a metro wins over a district, and a location-based
			// edition is dropped so only the location applies.
			if (selectedMetro != null)
				selectedDistrict = null;
			if (isLocationSet())
				selectedEdition = null;
			// An id of 0 is written when no edition remains.
			writeLong(outState, ExtraKey.EDITION_ID, selectedEdition != null ? selectedEdition.id : 0);
			writeEntity(outState, ExtraKey.METRO_INFO, selectedMetro);
			writeEntity(outState, ExtraKey.DISTRICT_INFO, selectedDistrict);
			writeString(outState, ExtraKey.SEARCH_WHAT, searchWhat);
			writeString(outState, ExtraKey.SEARCH_WHERE, searchWhere);
			writeEntity(outState, ExtraKey.CATEGORY_INFO, (NamedEntity) category);
		}
	}

	@Override
	public int getTitleRes()
	{
		return 0;
	}

	@Override
	public String getTitle()
	{
		return "Search form";
	}

	@Override
	protected int getLayoutRes()
	{
		return R.layout.ru_yell_fragment_search;
	}

	@Override
	public boolean canNavigateBack()
	{
		return false;
	}

	@Override
	public Bundle getState()
	{
		Bundle state = new Bundle();
		// A fresh bundle each call, filled by saveState, so calling it clears fields as described
		// there.
		saveState(state);
		return state;
	}

	public void hideTextBlock()
	{
		if (textBlock != null)
			textBlock.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onSaveCustomState(Bundle outState)
	{
		saveState(outState);
		writeString(outState, initWhatKey, initWhat);
		super.onSaveCustomState(outState);
	}

	@Override
	protected void onRestoreCustomState(Bundle savedState, boolean argumentsSet)
	{
		// initWhat is built from the arguments, e.g. category "Cafes" with query " sushi " gives
		// "Cafes sushi". It falls back to the saved value if that is blank.
		super.onRestoreCustomState(savedState, argumentsSet);
		if (CommonUtils.isBlank(initWhat))
		{
			if (argumentsSet)
			{
				initWhat = "";
				String _searchWhat = getSearchWhat(getArguments());
				ParcelableCategory _category = readCategory(getArguments(), false);
				if (_category != null)
					initWhat += _category.name + " ";
				if (!CommonUtils.isBlank(_searchWhat))
					initWhat += _searchWhat.trim();
				initWhat = initWhat.trim();
			}
			if (CommonUtils.isBlank(initWhat))
				initWhat = readString(savedState, initWhatKey, false);
		}
		// Arguments take priority; saved state is read only when no arguments were set or they
		// held nothing usable.
		if (!argumentsSet || !restoreActiveState(getArguments()))
			restoreActiveState(savedState);
	}

	@Override
	public void onRequestError(TaskError error)
	{
		if (error != null && !CommonUtils.isBlank(error.message))
			CommonUtils.logError(this, "LOAD HINTS ERROR: " + error.message);
	}

	@Override
	public void onRequestSuccess(Object data)
	{
		EditText field;
		SectionedListAdapter adapter;
		SimpleEntity hintInfo;
		SearchResult searchHint = null;
		SearchSuggestions geoHint = null;
		boolean isHintInfoActual = false;
		if (data instanceof SearchResult)
		{
			field = searchField;
			searchHint = (SearchResult) (hintInfo = (SimpleEntity) data);
			// A search result counts only when its category matches the chip: both absent, or both
			// present with equal ids.
			isHintInfoActual = (searchHint.categoryId < 1 && category == null) ||
				(searchHint.categoryId > 0 && category != null && category.id == searchHint.categoryId);
			adapter = queriesAdapter;
		}
		else if (data instanceof SearchSuggestions)
		{
			field = geoField;
			geoHint = (SearchSuggestions) (hintInfo = (SimpleEntity) data);
			// A geo result counts only with a positive id matching the selected edition, or any
			// positive id when none is selected.
			isHintInfoActual = geoHint.id > 0 && (selectedEdition == null || selectedEdition.id == geoHint.id);
			adapter = wheresAdapter;
		}
		else
			return;
		// The edition label and place hint update even when the field no longer has focus.
		if (selectedEdition == null)
		{
			if (pendingEditionId < 1)
				pendingEditionId = hintInfo.id;
			showEditionName(getMainActivity().getEditions().getName(pendingEditionId));
		}
		updatePlaceHint();
		if (adapter == null || field == null || !field.hasFocus())
			return;
		String fieldValue = getQueryText(field);
		boolean empty = CommonUtils.isBlank(fieldValue) && CommonUtils.isBlank(hintInfo.title);
		String suggestion;
		if (empty)
			suggestion = "";
		else if (fieldValue != null && hintInfo.title != null)
		{
			suggestion = hintInfo.title.trim().toLowerCase();
			String query = fieldValue.toLowerCase();
			// When either text is non-blank, this text match replaces the category or edition
			// check. Typed "pizz" with title "Pizza" passes because "pizza" contains "pizz"; typed
			// "sushi" with title "Pizza" is dropped.
			isHintInfoActual = query.equals(suggestion) || query.contains(suggestion) || suggestion.contains(query);
		}
		else
		{
			suggestion = "";
			isHintInfoActual = false;
		}
		if (!isHintInfoActual)
			return;
		SparseArray<List<NamedEntity>> items = new SparseArray<>();
		if (hintInfo == searchHint)
		{
			// The nearby companies and popular categories labels apply only to an empty query with
			// no category chip.
			empty = empty && this.category == null;
			if (!CommonUtils.isEmptyCollection(searchHint.companies))
				items.put(empty && isLocationSet() ? R.string.ru_yell_companies_nearby : R.string.ru_yell_companies, searchHint.companies);
			if (!CommonUtils.isEmptyCollection(searchHint.categories))
				items.put(empty ? R.string.ru_yell_popular_categories : R.string.ru_yell_categories, searchHint.categories);
		}
		else
		{
			// When the full metro list is present, nearby metros are labelled as closest and
			// districts are left out.
			boolean allShowing = !CommonUtils.isEmptyCollection(geoHint.allMetros);
			if (!CommonUtils.isEmptyCollection(geoHint.metros))
				items.put(allShowing ? R.string.ru_yell_closest_metros : R.string.ru_yell_metros, geoHint.metros);
			if (allShowing)
				items.put(R.string.ru_yell_all_metros, geoHint.allMetros);
			else if (!CommonUtils.isEmptyCollection(geoHint.districts))
				items.put(R.string.ru_yell_districts_towns, geoHint.districts);
		}
		// The lowercased title is used as the filter for the history section.
		updateAdapter(adapter, items, suggestion);
	}

	@Override
	protected void onViewReady(View contentView)
	{
		super.onViewReady(contentView);
		// Only the search field is bound here; the other views are bound in onActivityCreated.
		searchField = (EditText) contentView.findViewById(R.id.ru_yell_search_text_field);
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		if (!ignoreTextChanges)
		{
			// Both fields share this watcher, so the focused one decides which hints are
			// refreshed; the clear button tracks only the search field.
			if (searchField.hasFocus())
			{
				setVisible(clearButton, s != null && s.length() > 0);
				refreshHints(searchField);
			}
			else if (geoField.hasFocus())
				refreshHints(geoField);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// Any user edit of the search field discards the initial text.
		if (!ignoreTextChanges && searchField.hasFocus())
			initWhat = null;
	}

	@Override
	public boolean hasSearchField()
	{
		return false;
	}

	@Override
	public boolean hasNavigationDrawer()
	{
		return false;
	}

	@Override
	public boolean handleBackPressed()
	{
		if (isAdded())
		{
			// A null state makes startSearch close the screen with no result.
			startSearch(null);
			return true;
		}
		else
			return super.handleBackPressed();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		searchField.addTextChangedListener(this);
		searchField.setOnFocusChangeListener(this);
		searchField.setOnEditorActionListener(this);
		// Chips and the edition button are capped at a quarter of the screen, e.g. 270 px on a
		// 1080 px screen.
		int width = Math.round(getMainActivity().getUiController().getScreenWidth() * 0.25f);
		if ((textBlock = findViewOrNull(R.id.ru_yell_search_text_block)) != null)
		{
			categoryBlock = textBlock.findViewById(R.id.ru_yell_search_category_hint);
			categoryLabel = (TextView) categoryBlock.findViewById(R.id.ru_yell_search_category_label);
			categoryLabel.setMaxWidth(width);
			categoryBlock.findViewById(R.id.ru_yell_search_category_remove).setOnClickListener(this);
			setVisible(categoryBlock, false);
			clearButton = textBlock.findViewById(R.id.ru_yell_btn_clear_text);
			clearButton.setOnClickListener(this);
			setVisible(clearButton, false);
		}
		// This local is the outer place container; the field geoBlock is the chip inside it.
		View geoBlock = findViewOrNull(R.id.ru_yell_search_geo_block);
		if (geoBlock != null)
		{
			geoField = (EditText) geoBlock.findViewById(R.id.ru_yell_search_geo_field);
			geoField.addTextChangedListener(this);
			geoField.setOnFocusChangeListener(this);
			geoField.setOnEditorActionListener(this);
			this.geoBlock = geoBlock.findViewById(R.id.ru_yell_search_geo_hint);
			geoLabel = (TextView) this.geoBlock.findViewById(R.id.ru_yell_search_geo_label);
			geoLabel.setMaxWidth(width);
			this.geoBlock.findViewById(R.id.ru_yell_search_geo_remove).setOnClickListener(this);
			setVisible(this.geoBlock, false);
			editionButton = (TextView) geoBlock.findViewById(R.id.ru_yell_search_edition_button);
			editionButton.setOnClickListener(this);
			editionButton.setWidth(width);
			setVisible(editionButton, false);
		}

		hintList = (ListView) findViewOrNull(R.id.ru_yell_search_hint_list);
		if (hintList != null)
			hintList.setOnItemClickListener(this);

		queriesAdapter = new SectionedListAdapter();
		wheresAdapter = new SectionedListAdapter();
		// The list starts with popular categories when they apply, and hidden otherwise.
		if (addPopularCategories(queriesAdapter, searchWhat))
		{
			hintList.setAdapter(queriesAdapter);
			setVisible(hintList, true);
		}
		else
			setVisible(hintList, false);
	}

	@Override
	public void onClick(View v)
	{
		if (clearButton != null && v == clearButton)
		{
			searchField.requestFocus();
			searchField.setText("");
		}
		else if (v.getId() == R.id.ru_yell_search_edition_button)
		{
			if (editionCallback == null)
				editionCallback = new EditionCallback(this);
			// The region picker opens at the current edition, or 0 if none, and answers through
			// the weakly held EditionCallback.
			getMainActivity().getUiController().pickRegion(editionCallback, selectedEdition == null ? 0 : selectedEdition.id, false);
		}
		else if (v.getId() == R.id.ru_yell_search_category_remove)
		{
			category = null;
			setVisible(categoryBlock, false);
			updateHint();
			// Refreshes hints directly if the field already has focus; otherwise requesting focus
			// triggers the refresh through onFocusChange.
			if (searchField.hasFocus())
				refreshHints(searchField);
			else
				searchField.requestFocus();
		}
		else if (v.getId() == R.id.ru_yell_search_geo_remove)
		{
			selectedDistrict = selectedMetro = null;
			setVisible(geoBlock, false);
			updateEditionLabel();
			if (geoField.hasFocus())
				refreshHints(geoField);
			else
				geoField.requestFocus();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
		Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
		// If the base class gives no animation, the resource is loaded here so the end listener
		// can still be attached.
		if (anim == null && nextAnim != 0)
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		if (enter && anim != null)
			anim.setAnimationListener(new AnimationEndListener(this));
		return anim;
	}

	@Override
	public void onDestroyView()
	{
		searchField.removeTextChangedListener(this);
		searchField.setOnFocusChangeListener(null);
		searchField.setOnEditorActionListener(null);
		hintList.setAdapter(null);
		// With the adapters gone, updateAdapter returns early for any result that arrives late.
		queriesAdapter = null;
		wheresAdapter = null;
		super.onDestroyView();
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		if (CommonUtils.isSubmitKey(event, actionId))
		{
			CommonUtils.hideKeyboard(view);
			submitSearch(false);
			return true;
		}
		else
			return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// Losing focus only cancels; only gaining focus starts a refresh.
		cancelHintRequest();
		if (hasFocus)
		{
			if (v == searchField)
				refreshHints(searchField);
			else if (v == geoField)
				refreshHints(geoField);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		ListAdapter listAdapter = hintList.getAdapter();
		if (listAdapter != null)
		{
			if (listAdapter == queriesAdapter)
			{
				NamedEntity what = queriesAdapter.getItem(position);
				// Picking a category other than the current chip sets it, trims the typed words
				// and submits at once. Reaching return here keeps the list visible, and picking
				// the same category falls through to filling its name as text.
				if (what instanceof Category && (category == null || category.id != what.id))
				{
					category = ((Category) what).toParcelableCategory();
					completeSuggestion(what, searchField);
					submitSearch(true);
					return;
				}
				else if (what instanceof CompanySummary)
				{
					hideKeyboard();
					CompanyFragment fragment = getMainActivity().getUiController().createCompanyFragment((CompanySummary) what);
					// The company screen replaces this one only if a fragment was created for the
					// summary.
					if (fragment != null)
						getMainActivity().getScreenController().replaceTopFragment(fragment, false);
				}
				else if (what != null && what.id != -2147483648L && !CommonUtils.isBlank(what.name))
					fillSuggestion(what, searchField);
			}
			else if (listAdapter == wheresAdapter)
			{
				NamedEntity where = wheresAdapter.getItem(position);
				if (where instanceof SubwayStation)
				{
					// Metro and district chips are exclusive, so picking one clears the other.
					selectedDistrict = null;
					if (selectedMetro != null && selectedMetro.id != where.id)
						selectedMetro = null;
					selectedMetro = where;
					selectSuggestion(selectedMetro, true);
				}
				else if (where instanceof District)
				{
					selectedMetro = null;
					if (selectedDistrict != null && selectedDistrict.id != where.id)
						selectedDistrict = null;
					selectedDistrict = where;
					selectSuggestion(selectedDistrict, true);
				}
				else if (where != null)
				{
					// the "show all" item expands the list instead of being picked
					if (where.id == -2147483649L)
					{
						wheresAdapter.enableShowAll();
						return;
					}
					else if (where.id != -2147483648L && !CommonUtils.isBlank(where.name))
						fillSuggestion(where, geoField);
				}
			}
		}
		// The list is hidden after every other pick, including clicks with no adapter or no item.
		setVisible(hintList, false);
	}

	@Override
	public void onPause()
	{
		// Field texts are captured here because restoreFields writes them back on resume.
		searchWhat = getQueryText(searchField);
		searchWhere = getQueryText(geoField);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		restoreFields();
		searchField.requestFocus();
		// The cursor is moved to the end of restored text.
		if (searchField.length() > 0)
			searchField.setSelection(searchField.length());
		CommonUtils.showKeyboard(searchField);
		refreshHints(searchField);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The handler lives only between onStart and onStop, and requestHints does nothing without
		// it.
		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onStop()
	{
		if (handler != null && hintTask != null)
			handler.removeCallbacks(hintTask);
		// Dropping the handler after removing the pending task makes any later requestHints call a
		// no-op until onStart.
		hintTask = null;
		handler = null;
		cancelHintRequest();
		super.onStop();
	}

	private void startSearch(Bundle state)
	{
		// An empty or null bundle closes the screen without a result; anything else opens the
		// results.
		if (CommonUtils.isBundleEmpty(state))
			getMainActivity().getScreenController().closeWithResult((Tag) null);
		else
			getMainActivity().getScreenController().showResults(this, state);
	}

	private void updateEditionLabel()
	{
		updatePlaceHint();
		showEditionName(selectedEdition == null ? null : selectedEdition.name);
	}

	private void updatePlaceHint()
	{
		// The place hint shows only with no chip set and a location in use.
		if (selectedMetro != null || selectedDistrict != null)
			geoField.setHint("");
		else
			geoField.setHint(isLocationSet() ? getString(R.string.ru_yell_place_field_hint) : "");
	}

	private void updateHint()
	{
		// The search hint is hidden while a category chip occupies the field.
		searchField.setHint(category == null ? getString(R.string.ru_yell_search_field_hint) : "");
	}

	private List<NamedEntity> getPreviousQueries()
	{
		if (previousQueries == null)
		{
			previousQueries = new ArrayList<>();
			ArrayList<String> queries = getMainActivity().getUiController().getSearchHints();
			if (queries != null)
			{
				for (String query : queries)
					previousQueries.add(NamedEntity.create(0, query));
			}
		}
		return previousQueries;
	}

	private List<NamedEntity> getPreviousWheres()
	{
		if (previousWheres == null)
		{
			previousWheres = new ArrayList<>();
			ArrayList<String> wheres = getMainActivity().getUiController().getGeoHints();
			if (wheres != null)
			{
				for (String where : wheres)
					previousWheres.add(NamedEntity.create(0, where));
			}
		}
		return previousWheres;
	}

	private void cancelHintRequest()
	{
		if (CommonUtils.isTaskRunning(hintRequest))
			hintRequest.cancel();
		// The reference is cleared even when the task had already finished.
		hintRequest = null;
	}

	private void hideKeyboard()
	{
		CommonUtils.hideKeyboard(searchField);
		CommonUtils.hideKeyboard(geoField);
	}
}
