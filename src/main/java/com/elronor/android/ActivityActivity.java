/*
 * Shows the account's activity history in a pull-to-refresh list with two filters, all entries and
 * critical entries only. render wires the filter buttons and one adapter, then calls getAuditLog,
 * which fetches on a background thread. Its success callback hands the result to processAuditLog
 * on the UI thread, which rebuilds both lists, replaces the device map, adds placeholders for
 * empty lists and redraws. Switching filters only changes currentState and redraws, because the
 * adapter reads whichever list that field selects. populateActivityCell fills each row from the
 * entry's type, the device map and the decrypted site, and back sends the user to the home screen.
 */
package com.elronor.android;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.markupartist.android.widget.PullToRefreshListView;
import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.exception.APIException;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.model.ActivityItem;
import com.elronor.android.util.ListHelper;
import com.elronor.android.util.SimpleJSON;
import com.elronor.android.util.SimpleJSONArray;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@EActivity(R.layout.activity)
public class ActivityActivity extends OIDActivity {

	private final Logger logger = Logger.getLogger(ActivityActivity.class);
	private UserSettings userSettings = new UserSettings(ActivityActivity.this);
	private OIDAPIManager manager = new OIDAPIManager(ActivityActivity.this);
	private ListHelper listHelper = new ListHelper(ActivityActivity.this);

	private static final int FILTER_STATE_ALL = 0;
	private static final int FILTER_STATE_CRITICAL = 1;

	/**
	 * Must agree with render(), which marks the Critical button selected at start.
	 */
	private int currentState = FILTER_STATE_CRITICAL;
	/**
	 * processAuditLog rebuilds both lists, and each critical entry is the same object as its entry
	 * in activityList, not a copy.
	 */
	private List<ActivityItem> activityList = new ArrayList<ActivityItem>();
	private List<ActivityItem> criticalActivityList = new ArrayList<ActivityItem>();
	/**
	 * Device entries keyed by device id, taken from the last successful load and read by
	 * getFriendlyName while rows are drawn.
	 */
	private SimpleJSON deviceMap = new SimpleJSON();
	/**
	 * Starts true so the first load, which no pull started, still ends with one onRefreshComplete
	 * call. Each pull sets it again, and refreshComplete clears it.
	 */
	private boolean isRefreshing = true;
	@ViewById(R.id.activityList)
	PullToRefreshListView activityListView;
	@ViewById(R.id.activityFilterAllImage)
	ImageButton segmentedAllButton;
	@ViewById(R.id.activityFilterCriticalImage)
	ImageButton segmentedCriticalButton;

	@AfterViews
	void render() {
		// Matches the starting currentState. After this, handleTouch keeps the two buttons'
		// selection in step.
		segmentedCriticalButton.setSelected(true);
		segmentedAllButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean handled = false;
				// Acts on the press, not the release. Returning true for ACTION_DOWN consumes the
				// press, and the gesture's later events return false.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					handleTouch(FILTER_STATE_ALL);
					handled = true;
				}
				return handled;
			}
		});
		
		segmentedCriticalButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean handled = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					handleTouch(FILTER_STATE_CRITICAL);
					handled = true;
				}
				return handled;
			}
		});

		activityListView.setDividerHeight(0);
		// Every adapter call reads whichever list currentState selects. Changing currentState and
		// notifying the adapter is enough to switch filters, and no data is copied.
		activityListView.setAdapter(new BaseAdapter() {
			LayoutInflater inflater = (LayoutInflater) ActivityActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = null;
				ActivityItem activityItem = (ActivityItem) this.getItem(position);
				// The placeholder row from afterGetAuditLog gets its own layout, and every other
				// entry uses the normal cell.
				if (activityItem.activityType == "no_activity"){
					rowView = inflater.inflate(R.layout.activity_cell_no_hist, null);
				}else{
					rowView = inflater.inflate(R.layout.activity_cell, null);
				}

				// Only the first row gets 20 pixels of top padding, which spaces the list from its
				// header.
				if (position == 0) {
					rowView.setPadding(0, 20, 0, 0);
				} else {
					rowView.setPadding(0, 0, 0, 0);
				}

				View innerLayout = rowView.findViewById(R.id.innerCellLayout);
				// Picks the rounded background by position. For example, with 3 rows, rows 0, 1
				// and 2 get top, middle and bottom, and a single row, such as a lone placeholder,
				// gets the single-cell drawable.
				if (this.getCount() == 1) {
					innerLayout.setBackgroundDrawable(listHelper.getCellSingle());
				} else if (position == 0) {
					innerLayout.setBackgroundDrawable(listHelper.getCellTop());
				} else if (this.getCount() - 1 == position) {
					innerLayout.setBackgroundDrawable(listHelper.getCellBottom());
				} else {
					innerLayout.setBackgroundDrawable(listHelper.getCellMiddle());
				}

				populateActivityCell(rowView, activityItem);

				return rowView;
			}

			public int getCount() {
				return (currentState == FILTER_STATE_ALL) ? activityList.size() : criticalActivityList.size();
			}

			public Object getItem(int idx) {
				return (currentState == FILTER_STATE_ALL) ? activityList.get(idx) : criticalActivityList.get(idx);
			}

			public long getItemId(int idx) {
				return idx;
			}
		});

		activityListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Marks that a pull started this load, so refreshComplete will hide the pull
				// indicator when the load ends.
				isRefreshing = true;
				getAuditLog();
			}
		});

		getAuditLog();
	}

	private void handleTouch(int clickIndex) {
		// The filter is stored before the redraw is queued, so the redraw's getCount and getItem
		// read the newly chosen list.
		currentState = clickIndex;
		if(clickIndex == FILTER_STATE_ALL){
			segmentedAllButton.setSelected(true);
			segmentedCriticalButton.setSelected(false);
		}else if(FILTER_STATE_CRITICAL == clickIndex){
			segmentedAllButton.setSelected(false);
			segmentedCriticalButton.setSelected(true);
		}
		backgroundReload();
	}

	/**
	 * Redraws only and does not fetch again. The data-change notice makes the list call getCount
	 * and getItem anew.
	 */
	@Background
	public void backgroundReload() {
		reload();
	}

	@UiThread
	public void reload() {
		((BaseAdapter) ((HeaderViewListAdapter) activityListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
	}

	@Background
	public void getAuditLog() {
		// The network call runs on this background thread, and both callbacks reach UI work only
		// through @UiThread methods.
		manager.getAuditLog(new OIDAPICallback() {
			public void onError(APIException error) {
				// OK, no activity to show yet
				refreshComplete();
			}
			public void onSuccess(SimpleJSON result) {
				processAuditLog(result);
			}
		});
	}

	@UiThread
	public void refreshComplete() {
		// Calls onRefreshComplete once per load and does nothing when no refresh is pending.
		if (isRefreshing) {
			isRefreshing = false;
			activityListView.onRefreshComplete();
		}
	}

	@UiThread
	public void processAuditLog(SimpleJSON result) {
		// Both lists are cleared before refilling, so repeated loads never pile up duplicates.
		activityList.clear();
		criticalActivityList.clear();

		// Replaces the device map that getFriendlyName reads, so friendly names always come from
		// the latest log.
		deviceMap = result.getJSONObject("devices");
		SimpleJSONArray rawLogArray = result.getJSONArray("log");

		for (int i = 0; i < rawLogArray.length(); i++) {
			SimpleJSON logItem = rawLogArray.getJSONObject(i);

			String activityType = logItem.getString("activity_type");
			// Entries whose type fails validActivityType are dropped. For example, with 3 log
			// entries where one type is invalid and one is critical, activityList gets 2 items and
			// criticalActivityList gets 1.
			if (ActivityItem.validActivityType(activityType)) {
				ActivityItem item = new ActivityItem();
				item.activityType = activityType;
				// The raw date is turned by dateSinceNow into the text that setSinceNow later
				// shows unchanged.
				item.date = ActivityItem.dateSinceNow(logItem.getString("date"));
				item.site= logItem.getString("site");
				item.detail = logItem.getString("detail");
				item.devID = logItem.getString("device_agent_guid");

				activityList.add(item);
				if (ActivityItem.criticalActivityType(activityType)) {
					criticalActivityList.add(item);
				}
			}
		}
		// Runs on the UI thread like this method, so the placeholders and redraw follow the
		// rebuilt lists directly.
		afterGetAuditLog();
	}
	/**
	 * Adds a "no_activity" placeholder to any list that came back empty, so the adapter always has
	 * at least one row. The same placeholder object may sit in both lists. It is drawn with its
	 * own layout and the single-row background. The list is then redrawn with the new rows.
	 */
	public void afterGetAuditLog() {
		ActivityItem item = new ActivityItem();
		
		item.activityType = "no_activity";
		item.date = null;
		item.site = null;
		item.detail = null;
		item.devID = null;
		if (activityList.size() == 0){
			activityList.add(item);
		}
		if (criticalActivityList.size() == 0){
			criticalActivityList.add(item);
		}
		
		// The redraw comes before the refresh indicator is released, so the rows are already
		// current when the pull header closes.
		reload();
		refreshComplete();
	}

	private void populateActivityCell(View cell, ActivityItem activityItem) {
		Context context = getApplicationContext();
		int iconID;
		// Chooses the title string and icon by exact type match. Every listed type except the
		// placeholder also fills the device name, site and time. A type with no branch here leaves
		// the inflated cell unfilled.
		if ("change_pin".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_pin_changed));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_approved;
			setIcon(cell, iconID);
		} else if ("add_device".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_device_added));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_add;
			setIcon(cell, iconID);
		} else if ("add_cd_device".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_remote_added));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_add;
			setIcon(cell, iconID);
		} else if ("change_password".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_password_changed));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_approved;
			setIcon(cell, iconID);	
		} else if ("oob_response".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_oob_response));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_approved;
			setIcon(cell, iconID);
		} else if ("get_attributes".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_get_attr));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_remove;
			setIcon(cell, iconID);		
		} else if ("mode_change".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_device_mode_changed));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_secure;
			setIcon(cell, iconID);
		} else if ("authenticate".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_signed_in));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_secure;
			setIcon(cell, iconID);
		} else if ("deactivate_cd".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_remote_removed));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_remove;
			setIcon(cell, iconID);	
		} else if ("create_account".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_account_created));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_add; 
			setIcon(cell, iconID);
		} else if ("remove_device".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_delete_device));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_remove;
			setIcon(cell, iconID);
		} else if ("change_panel_settings".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_change_panel_settings));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_approved;
			setIcon(cell, iconID);
		} else if ("account_recovery".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_account_recovery));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_approved;
			setIcon(cell, iconID);
		} else if ("account_recovery_failed".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_account_recovery_failed));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_remove;
			setIcon(cell, iconID);
		} else if ("device_rename".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_device_rename));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_approved;
			setIcon(cell, iconID);
		} else if ("failed_pin".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_failed_pin));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_remove;
			setIcon(cell, iconID);
		} else if ("failed_pin_shutdown".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_failed_pin_shutdown));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_remove;
			setIcon(cell, iconID);
		} else if ("failed_password".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_failed_password));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_remove;
			setIcon(cell, iconID);
		} else if ("failed_password_shutdown".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_failed_password_shutdown));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_remove;
			setIcon(cell, iconID);
		} else if ("device_login".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_login));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_secure;
			setIcon(cell, iconID);
		} else if ("secure_action_approved".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_secure_action_approved));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_secure;
			setIcon(cell, iconID);
		} else if ("secure_transaction_approved".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_secure_transaction_approved));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_approved;
			setIcon(cell, iconID);
		} else if ("device_signout".equals(activityItem.activityType)) {
			setTitle(cell, context.getString(R.string.activity_signout));
			setDeviceName(cell, getFriendlyName(activityItem.devID));
			setRPCN(cell, activityItem.site);
			setSinceNow(cell, activityItem.date);
			iconID = R.drawable.ic_activity_type_remove;
			setIcon(cell, iconID);
		} else if ("no_activity".equals(activityItem.activityType)){
			setTitle(cell, context.getString(R.string.activity_no_history));
		}
	}
	private String getFriendlyName(String devId) {
		String friendlyName;
		
		// Returns "" both when the device id is missing from the map and when its entry has no
		// friendly_name.
		SimpleJSON deviceEntry = deviceMap.getJSONObject(devId);
		if(deviceEntry == null){
			friendlyName = "";
		}else{
			friendlyName = deviceMap.getJSONObject(devId).getString("friendly_name");
			if(friendlyName == null) friendlyName = "";
		}
		
		return friendlyName;
	}
	
	private void setTitle(View view, String value) {
		TextView titleText = (TextView)view.findViewById(R.id.activityCellTitleText);
		if (titleText == null)
			logger.debug("couldn't retrieve layout property");
		// A null value shows empty text. Long titles are cut at the end with an ellipsis.
		if (value == null)
			titleText.setText("");
		else
			titleText.setText(value);
		titleText.setEllipsize( TextUtils.TruncateAt.END);
	}
	private void setRPCN(View view, String value) {
		if(value!=null){
			// The site arrives encrypted and is decrypted with the key held in
			// userSettings.getSDK() before any of the checks below.
			value = SecurityUtil.decrypt(value, userSettings.getSDK());
		}
		// Both a missing value and the literal text "null" become one space.
		if(value == null || "null".equals(value)){
			value = " ";
		}
		// One fixed domain value is shown under a display name instead of as itself.
		if("elronor.com".equals(value)){
			value ="OneID.com";
		}
		TextView rpcnText = (TextView)view.findViewById(R.id.activityCellRPCNText);
		rpcnText.setText(value);
	}
	private void setDeviceName(View view, String value) {
		// A null value or the literal text "null" shows as one space.
		if(value == null || "null".equals(value)){
			value = " ";
		}
		TextView deviceNameText = (TextView)view.findViewById(R.id.activityCellDeviceText);
		deviceNameText.setText(value);
		deviceNameText.setEllipsize(TextUtils.TruncateAt.END);
	}
	private void setSinceNow(View view, String value) {
		TextView sinceNowText = (TextView)view.findViewById(R.id.activityCellSinceNowText);
		sinceNowText.setText(value);
	}
	private void setIcon(View view, int iconID) {
		ImageView indicatorImage = (ImageView)view.findViewById(R.id.activityCellIndicatorImage);
		// iconID comes from the fixed drawables chosen per type in populateActivityCell.
		indicatorImage.setImageDrawable(getResources().getDrawable(iconID));
	}

	//back to home when press back button
	@Override
	public void onBackPressed() {
		// Back starts the home screen instead of finishing this activity, so the activity stays in
		// its task.
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}
	
}
