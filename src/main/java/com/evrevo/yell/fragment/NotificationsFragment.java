/*
 * Shows the received push notifications as one paged list and opens the screen each notification
 * points to when it is tapped. The first request asks the push-history method with no paging
 * parameters. Each later page sends the held list's till value and its running count as skip, and
 * its items are merged into the single PushList kept as the selected item until an empty page
 * clears hasMore. A tap marks a new row as read. Depending on the type, the main activity then
 * acts on the notification itself or a target fragment is built and opened, and the push is
 * reported seen only when a fragment opens.
 */
package com.evrevo.yell.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.DataListAdapter;
import com.evrevo.common.adapter.ItemListAdapter;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.adapter.NotificationViewHolder;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.model.push.PushList;
import com.evrevo.yell.model.push.PushNotification;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.BaseApiTask;
import com.evrevo.yell.remote.FlaggedTask;
import com.evrevo.yell.remote.NotificationsTask;
import com.evrevo.yell.remote.PushHelper;

/**
 * Полученные нотификейшены
 * 
 */
public class NotificationsFragment extends LoadMoreFragment<PushList, PushNotification> implements AdapterView.OnItemClickListener
{
	@Override
	public int getTitleRes()
	{
		return R.string.ru_yell_notifications;
	}

	@Override
	public String getTitle()
	{
		return "Push notifications";
	}

	@Override
	protected int getLayoutRes()
	{
		return R.layout.ru_yell_fragment_notifications;
	}

	@Override
	protected BaseApiTask createRequest(ApiRequest request)
	{
		return createPushTask(request);
	}

	/**
	 * createRequest and startRequest build the same task type but pass false and true as the third
	 * argument.
	 */
	protected NotificationsTask createPushTask(ApiRequest request)
	{
		return new NotificationsTask(this, request, false);
	}

	@Override
	protected DataListAdapter<PushNotification, PushList> createAdapter()
	{
		return new NotificationAdapter();
	}

	@Override
	protected FlaggedTask<?> startRequest(ApiRequest request)
	{
		return new NotificationsTask(this, request, true);
	}

	@Override
	protected void showData(Object data)
	{
		addItem((PushList) data);
		// Showing the first page also resets the menu badge to zero.
		getMainActivity().getScreenController().setMenuBadge(0);
	}

	@Override
	protected void appendItems(Object data)
	{
		// Pages are merged into the list already held; with no list held the page is dropped.
		final PushList list = getSelectedItem();

		if (list != null)
		{
			final PushList companies = (PushList) data;

			// An empty page is the only thing that ends paging here. A non-empty one adds its
			// count to the running total that buildRequest sends as skip, e.g. pages of 20 and 15
			// give skip 35.
			if (companies.items.isEmpty())
				list.hasMore = false;
			else
			{
				list.items.addAll(companies.items);
				list.count += companies.count;
			}
		}
	}

	@Override
	protected ApiRequest buildInitialRequest()
	{
		// Zero for both fails the positive check in updateCommentCount, so the first request
		// carries no till or skip.
		return updateCommentCount(0, 0);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final Object item = parent.getItemAtPosition(position);
		if (item instanceof PushNotification)
		{
			final PushNotification notification = (PushNotification) item;

			// Read before clearing so the later markPushSeen call still knows the row was new.
			final boolean isNew = notification.isNew;
			if (isNew)
			{
				// Cleared locally and the row repainted at once, without rebuilding the adapter.
				notification.isNew = false;
				NotificationAdapter.setRowBackground(view, notification);
			}

			// Stays null for the update and contest cases, which the main activity handles, and
			// when the id or login check fails; then nothing opens and nothing is marked seen.
			BaseFragment targetScreen = null;
			switch (notification.type)
			{
			case APP_UPDATE:
				getMainActivity().sendUpdateRequest(notification.id);
				break;
			case START_CONTEST:
				getMainActivity().startContestRequest(notification.id);
				break;
			case CONTEST_WINNER:
				if (getAppSession().isLoggedIn())
					targetScreen = new ContestWinnerFragment();
				break;
			case FOLLOWER:
			case JOINED:
				if (notification.id > 0)
					targetScreen = getMainActivity().getUiController().createProfileFragment(notification.id);
				break;
			case FRIEND_REVIEW:
			case REVIEW_RESPONSE:
			case REVIEW_NEARBY:
				if (notification.id > 0)
				{

					targetScreen = new ReviewCommentsFragment();
					YellViewHelper.putFragmentLong(targetScreen, ExtraKey.REVIEW_ID, notification.id);
				}
				break;
			case FRIEND_CHECKIN:
			case CHECKIN_NEARBY:
				if (notification.id > 0)
				{

					targetScreen = new CompanyFragment();
					YellViewHelper.putFragmentLong(targetScreen, ExtraKey.COMPANY_ID, notification.id);
				}
				break;
			case FRIEND_PHOTO:
			case PHOTO_NEARBY:
				if (notification.id > 0)
				{

					targetScreen = new PhotoFeedFragment();
					CommonUtils.setLongArgument(targetScreen, PhotoFeedFragment.photoFeedIdKey, notification.id);
				}
				break;
			default:
				break;
			}
			if (targetScreen != null)
			{
				// Only a new notification that leads to a screen is reported seen, by its type and
				// added time.
				if (isNew)
					PushHelper.markPushSeen(notification.type, notification.addedTime, getMainActivity());
				getMainActivity().getScreenController().openFragment(targetScreen);
			}
		}
	}

	@Override
	protected boolean hasMorePages()
	{
		final PushList list = getSelectedItem();

		return list != null && list.hasMore;
	}

	@Override
	protected ApiRequest buildRequest()
	{
		final PushList list = getSelectedItem();

		// With no list yet there is nothing to page from, so no request is built.
		return list != null ? updateCommentCount(list.till, list.count) : null;
	}

	private ApiRequest updateCommentCount(long till, int skip)
	{
		final ApiRequest request = new ApiRequest(ApiMethod.PUSH_HISTORY);

		// Both must be positive, e.g. till 0 with skip 20 sends neither parameter.
		if (till > 0 && skip > 0)
			request.addLongParam("till", till).addIntParam("skip", skip);

		PushHelper.addDeviceToken(request, getMainActivity());

		return request;
	}

	private static class NotificationAdapter extends ItemListAdapter<PushNotification, PushList>
	{
		@Override
		protected View getItemView(PushNotification item, int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = CommonUtils.inflateLayoutInto(parent.getContext(), R.layout.ru_yell_item_notification, parent);

			NotificationViewHolder holder = (NotificationViewHolder) convertView.getTag();
			if (holder == null)
			{
				holder = new NotificationViewHolder(convertView);
				convertView.setTag(holder);
			}

			holder.bind(item);
			setRowBackground(convertView, item);

			return convertView;
		}

		/**
		 * New rows get the light colour and read rows white; both branches set a colour, so a
		 * recycled row never keeps the previous row's background.
		 */
		static void setRowBackground(View view, PushNotification item)
		{
			final int newColor = ContextCompat.getColor(view.getContext(), R.color.ru_yell_light_bg);
			final int backgroundColor = item.isNew ? newColor : Color.WHITE;
			view.setBackgroundColor(backgroundColor);
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are row positions, not notification ids.
			return position;
		}
	}
}
