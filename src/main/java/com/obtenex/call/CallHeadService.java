/*
 * Shows a floating caller bubble above other apps while a call runs. onCreate adds the overlay
 * view and registers for call actions; each start command fills the bubble with the caller's name
 * and avatar from intent extras; tapping the bubble brings the call screen forward with the stored
 * username and stops the service. onDestroy removes the overlay and unregisters the receiver, and
 * the hide-conference callback plays an end beep and stops the service.
 */
package com.obtenex.call;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelravex.core.CallActionsReceiver;
import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;

public class CallHeadService extends Service implements CallActionsReceiver.OnCallActionsListener {
	private final String TAG = "CallHeadService";
	private WindowManager windowManager;
	private View callHead;
	/**
	 * Delivers call actions to this service's callbacks between register in onCreate and
	 * unregister in onDestroy.
	 */
	private CallActionsReceiver receiver = new CallActionsReceiver(this);
	private SharedPreferences sPrefs;
	/**
	 * Kept from the latest start intent so the tap handler can pass it back to the call screen.
	 */
	private String callerUsername;

	public CallHeadService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		UILog.i(TAG, "onCreate()");
		sPrefs = App.getInstance().getSharedPreferences("ssprefs",
				Context.MODE_PRIVATE);
		receiver.register(this);
		initContent();
	}

	@Override
	public void onDestroy() {
		UILog.i(TAG, "onDestroy()");
		super.onDestroy();
		if (callHead != null) {
			windowManager.removeView(callHead);
		}
		receiver.unregister(this);
	}

	private void initContent() {
		UILog.i(TAG, "initContent()");
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		callHead = inflater.inflate(R.layout.call_head, null);

		// From Android O on, apps must use TYPE_APPLICATION_OVERLAY for windows drawn over other
		// apps; TYPE_PHONE is used on older releases.
		int layoutType = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? LayoutParams.TYPE_PHONE
				: LayoutParams.TYPE_APPLICATION_OVERLAY;
		LayoutParams params = new LayoutParams(UIMessage.head_width,
				UIMessage.head_height, layoutType,
				LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		// Anchored to the top end corner and 78 dp down; x and y count from that corner.
		params.gravity = Gravity.TOP | Gravity.END;
		params.x = 0;
		params.y = Utilities.dp(78);

		windowManager.addView(callHead, params);

		callHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent callScreen = setCallScreenIntent();
				callScreen.putExtra("app_skip_pin", true);
				startActivity(callScreen);
				// Stopping the service after launching the screen removes the bubble through
				// onDestroy.
				finish();
			}
		});
	}

	private void updateContent(Intent i) {
		callerUsername = i.getStringExtra("caller_username");
		String callerName = i.getStringExtra("caller_name");
		String callerAvatar = i.getStringExtra("caller_avatar");
		TextView nameView = callHead.findViewById(R.id.caller_name);
		ImageView avatar = callHead.findViewById(R.id.caller_image);
		nameView.setText(callerName);
		Picasso picasso = Picasso.with(App.getInstance());
		// Avatar choice: null shows the unknown contact icon; the group marker string shows the
		// group icon tinted with contact_color; username "#1" shows the echo icon; a path with no
		// file shows the tinted default icon; otherwise the file is loaded.
		if (callerAvatar == null) {
			picasso.load(R.drawable.ic_unknown_contact_big).into(avatar);
		} else if (callerAvatar.equals("com.ui.default_group_icon_path")) {
			picasso.load(R.drawable.ic_default_group_contact).into(avatar);
			int contactColor = i.getIntExtra("contact_color", 0);
			avatar.setColorFilter(contactColor, PorterDuff.Mode.SRC_IN);
		} else {
			if (callerUsername.equals("#1")) {
				avatar.setImageResource(R.drawable.ic_echo_call);
			} else if (!Utilities.fileExists(callerAvatar)) {
				avatar.setImageResource(R.drawable.ic_default_contact);
				int contactColor = i.getIntExtra("contact_color", 0);
				avatar.setColorFilter(contactColor, PorterDuff.Mode.SRC_IN);
			} else {
				// The image is resized to a head_icon_dimen square, center-cropped and cut to a
				// circle, with the default icon shown while it loads.
				picasso.load(new File(callerAvatar))
						.placeholder(R.drawable.ic_default_contact) // default
																	// icon
						.resize(UIMessage.head_icon_dimen,
								UIMessage.head_icon_dimen).centerCrop()
						.transform(new CircleTransformation(
								UIMessage.head_icon_dimen)).into(avatar);
			}
		}
	}

	private Intent setCallScreenIntent() {
		UILog.i(TAG, "setCallScreenIntent()");
		Intent callScreen = new Intent(this, CallScreenActivity.class);
		// bring an already running call screen to the front
		callScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		callScreen.putExtra("caller_username", callerUsername);
		callScreen.putExtra("call_is_accepted", true);
		return callScreen;
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// Not restarted after its process is killed. A null intent would come only from such a
		// restart: there is no caller to show, so the service stops.
		if (i != null) {
			updateContent(i);
		} else {
			UILog.i(TAG,
					"onStartCommand(), intent is a null, app was obviously killed.");
			finish();
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * stopSelf leads to onDestroy, which removes the overlay and unregisters the receiver.
	 */
	public void finish() {
		stopSelf();
	}

	@Override
	public void onUpdateConference() {

	}

	@Override
	public void onShowMessage(String message) {

	}
	@Override
	public void onHideConference() {
		UILog.i(TAG, "onHideConference()");
		// When the conference is hidden, a finish beep plays and the stored conference_clock value
		// is removed before the service stops.
		Utilities.initPlaySound(App.getInstance(), "finish_call_beep.mp3");
		sPrefs.edit().remove("conference_clock").apply();
		finish();
	}

	@Override
	public void onConferenceStarted() {

	}

	@Override
	public void onConferenceSuspended() {

	}

	@Override
	public void onConferenceResumed() {

	}

	@Override
	public void onAudioRouteChanged(int route) {

	}
}
