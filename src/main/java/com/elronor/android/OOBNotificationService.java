/*
 * Repeatedly polls the server for pending OOB requests and opens the matching activity for each
 * new one. doPoll sends one asynchronous poll, and its callback either schedules the next poll
 * through schedulePoll or starts an activity and stops the loop until that activity calls
 * notifyOOBRequestDone. processedRequests, pollDelay, terminationDate and isRunning are shared
 * between timer threads and API callbacks without locking. While the app is in the background,
 * updateServiceLife stops the service about a minute after the first backgrounded poll.
 */
package com.elronor.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.github.droidfu.activities.BetterActivityHelper;
import com.github.droidfu.services.BetterService;
import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.exception.APIException;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.model.OOBRequest;
import com.elronor.android.util.SimpleJSON;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class OOBNotificationService extends BetterService {
	private final Logger logger = Logger.getLogger(OOBNotificationService.class);

	/**
	 * Minutes of continuous backgrounding after which the service stops itself.
	 */
	private static final int INACTIVATE_TIMEOUT_MINUTES = 1;

	private OIDAPIManager manager = new OIDAPIManager(this);

	private UserSettings userSettings = new UserSettings(this);

	private final IBinder localBinder = new LocalBinder();
	private BroadcastReceiver currentReceiver;
	/**
	 * Null while the app is in the foreground; set on the first backgrounded poll and cleared
	 * again when a poll finds the app in the foreground.
	 */
	private Date terminationDate;

	/**
	 * Poll UIDs already shown, each with the time it was first seen; entries leave only through
	 * removePollUID, so the map gains one entry per request.
	 */
	final Map<String, Long> processedRequests = new HashMap<String, Long>();
	/**
	 * Backoff for failed polls, in milliseconds.
	 */
	private long pollDelay = 0;
	/**
	 * Cleared by updateServiceLife or onDestroy; timer tasks check it before polling again.
	 */
	private boolean isRunning = false;

	@Override
	public void onCreate() {
		isRunning = true;
		doPoll();

		// Register the Current Receiver.
		currentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				logger.debug("Received message...");
			}
		};

		registerReceiver(currentReceiver, new IntentFilter(
				Intent.ACTION_SCREEN_ON));
	}

	private void updateServiceLife() {
		// Example: the first backgrounded poll at 10:00 sets the deadline to 10:01, and a
		// backgrounded poll at 10:01:05 is past it, so the service stops.
		if (terminationDate == null) {
			logger.debug("Scheduling termination time");
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.MINUTE, INACTIVATE_TIMEOUT_MINUTES);
			terminationDate = cal.getTime();
		} else {
			logger.debug("Checking termination time");
			Date currentDate = new Date();
			if (currentDate.after(terminationDate)) {
				logger.debug("Terminated");

				isRunning = false;
				// doPoll still sends the poll that follows; any timer that poll's callback
				// schedules sees isRunning false and ends without polling.
				stopSelf();
			}
		}
	}

	private long getPollDelay() {
		// Consecutive errors wait 200, 400, 600 and so on, up to 3000 ms, then 3000 ms on every
		// further error until resetPollDelay.
		pollDelay = Math.min(pollDelay + 200, 3000);
		return pollDelay;
	}

	private void resetPollDelay() {
		pollDelay = 0;
	}

	private void schedulePoll(long delay) {
		// Each poll gets its own Timer and thread; cancelling the timer inside run lets that
		// thread end after this single task.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel(); // one run each, so its thread ends after it
				if (!isRunning) {
					cancel();
				} else {
					doPoll();
				}
			}
		}, delay);
	}

	private void doPoll() {
		// Backgrounded polls count toward termination; a foreground poll clears the deadline, so
		// the window starts over the next time the app is backgrounded.
		if (BetterActivityHelper.isApplicationBroughtToBackground(this)) {
			logger.debug("Application backgrounded");
			updateServiceLife();
		} else if (terminationDate != null) {
			logger.debug("Application in foreground, don't terminate");
			terminationDate = null;
		}

		logger.debug("Start Poll");

		manager.pollOOBRequest(new OIDAPICallback() {

			@Override
			public void onError(APIException error) {
				logger.debug("Poll Response: Error");
				// Errors back off through getPollDelay; success with a new request is the only
				// path that resets the backoff.
				schedulePoll(getPollDelay());
			}

			@Override
			public void onSuccess(SimpleJSON responseDict) {
				String POLLUID = responseDict.getString("poll_uid");
				// The response has a PollUID and other OOB data
				if (POLLUID == null) {
					// no requests, poll again right away
					logger.debug("Poll Response: Finished, No POLLUID, Restarting...");
					// No delay here, and the error backoff is left unchanged.
					schedulePoll(0);
				} else if (processedRequests.get(POLLUID) != null) {
					logger.debug("Poll Response: Duplicate POLLUID, Skipping...");
					// A UID that was already shown is skipped, and the server is polled again
					// after two seconds.
					schedulePoll(2000);
				} else if (isRunning) {
					logger.debug("Poll Response: Found POLLUID");
					// Recorded before the activity starts, so a repeat of this UID is skipped even
					// while its activity is still open.
					processedRequests.put(POLLUID, System.currentTimeMillis());

					resetPollDelay();

					// Got a request, display the UI
					String TEXT = responseDict.getString("text");
					String AUTHMODE = responseDict.getString("auth_mode");
					String NONCE = responseDict.getString("nonce");
					String eRPCN = responseDict.getString("e_rpdn");
					String TYPE = responseDict.getString("type");

					String RPCN = "";
					// When an encrypted RPCN is present, it is decrypted with the SDK setting, one
					// fixed value is swapped for a display name, and every occurrence of the
					// encrypted text in the message is replaced with the result.
					if (eRPCN != null && !"".equals(eRPCN)) {
						if (eRPCN == null) {
							RPCN = "";
						} else {
							RPCN = SecurityUtil.decrypt(eRPCN,
									userSettings.getSDK());
						}
						if ("elronor.com".equals(RPCN)) {
							RPCN = "OneID.com";
						}
						TEXT = TEXT.replace(eRPCN, RPCN);
					}

					// Create the request object and attach the appropriate response data to it
					final OOBRequest request = new OOBRequest();
					request.pollUID = POLLUID;
					request.message = TEXT;
					request.authMode = AUTHMODE;
					request.nonce = NONCE;
					request.eRPCN = eRPCN;
					request.RPCN = RPCN;
					request.TYPE = TYPE;

					// If it is a pairing request then additional information
					// needs to be saved to the request object
					if (request.isPairing()) {
						request.requestPublicKey = responseDict
								.getString("new_pub_key");
						request.deviceType = responseDict
								.getString("device_type");
						request.deviceName = responseDict
								.getString("device_name");
					}

					// Start the activity matching the request kind
					Intent intent;
					// The checks run in order, so a request that matches several kinds opens the
					// first matching screen, and anything unmatched opens OOBAuthorizeActivity_.
					if(request.isNotification()) {
						intent = new Intent(OOBNotificationService.this, OOBNotificationActivity_.class);
					} else if(request.isPairing()) {
						intent = new Intent(OOBNotificationService.this, OOBPairingAuthorizeActivity_.class);
					} else if (request.isPIN()) {
						intent = new Intent(OOBNotificationService.this, OOBPINAuthorizeActivity_.class);
					} else {
						intent = new Intent(OOBNotificationService.this, OOBAuthorizeActivity_.class);
					}
					// NEW_TASK is required when a service, rather than an activity, starts an
					// activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

					intent.putExtra("OOBRequest", request);
					intent.putExtra("TYPE", TYPE);

					// No poll is scheduled after a launch; polling resumes only when the activity
					// calls notifyOOBRequestDone.
					startActivity(intent);
				}
			}

		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return localBinder;
	}

	/**
	 * Called from the activities' onStop; each call starts a new poll right away.
	 */
	public void notifyOOBRequestDone() {
		logger.debug("Poll Response: Handled POLLUID");
		doPoll();
	}

	/**
	 * Once removed, the same UID is treated as new the next time a poll returns it.
	 */
	public void removePollUID(String pollUID) {
		processedRequests.remove(pollUID);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// With isRunning false, pending timer tasks end without polling.
		isRunning = false;
		manager.cancelAll();
		unregisterReceiver(currentReceiver);
	}

	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can reach the service through the
		 * binder.
		 */
		OOBNotificationService getService() {
			return OOBNotificationService.this;
		}
	}

}
