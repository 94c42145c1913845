/*
 * Builds the app's dynamic launcher shortcuts: a fixed new-chat shortcut added on construction,
 * then per-chat shortcuts showing a rounded contact photo or a default avatar. Every addition
 * appends to an in-memory list and pushes the whole list to ShortcutManager, so shortcuts from
 * earlier calls on the same instance stay published alongside the new one.
 */
package com.obtenex.utilities;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Icon;

import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.chat.ChatActivity;
import com.obtenex.contacts.browser.ChatBrowserActivity;

import java.util.ArrayList;
import java.util.List;

public class ShortcutController {
	private static final String CHAT_ID = "chat_shortcut";
	private static final String NEW_CHAT_ID = "new_chat_shortcut";
	/**
	 * Checked before the increment in addChatShortcut, so calls are accepted while the count is 0
	 * to 3: four chat shortcuts, after which exceededShortcutsCount returns true and later calls
	 * return at once.
	 */
	private static final int SHORTCUTS_LIMIT = 3;

	private static String TAG = "ShortcutController";

	private ShortcutManager shortcutManager;

	private List<ShortcutInfo> shortcutInfoList;

	private int shortcutsCount = 0;

	public ShortcutController(){
		shortcutManager = App.getInstance().getSystemService(ShortcutManager.class);
		shortcutInfoList = new ArrayList<>();
		// The new-chat shortcut is therefore always first in the list, ahead of any chat shortcut.
		addNewChatShortcut();
	}

	private void addNewChatShortcut(){
		Intent i = new Intent(App.getInstance(), ChatBrowserActivity.class)
				.setAction(NEW_CHAT_ID);
		addShortcut(NEW_CHAT_ID,
				App.getInstance().getString(R.string.chat_new_group),
				Icon.createWithResource(App.getInstance(), R.drawable.ic_chat_push_notification),
				i);
	}

	public void addChatShortcut(String fullName, int chatId, String photoPath){
		if (shortcutsCount > SHORTCUTS_LIMIT) {
			return;
		}
		shortcutsCount++;

		Bitmap bitmap = null;

		if (Utilities.fileExists(photoPath)) {
			Bitmap photo = null;
			try {
				photo = BitmapFactory.decodeFile(photoPath);
				if (photo != null) {
					// The scale maps the photo's width onto the target size: with a 96 px target
					// and a 480 px wide photo, scale is 0.2 and a 480 by 480 region from the
					// top-left becomes 96 by 96.
					int dp = Utilities.dp(48);

					Matrix matrix = new Matrix();
					float scale = (float) dp / (float) photo.getWidth();
					matrix.postScale(scale, scale);

					Bitmap scaledPhoto =
							Bitmap.createBitmap(photo,
									0, 0,
									photo.getWidth(),
									photo.getWidth(),
									matrix,
									true);

					bitmap = Bitmap.createBitmap(dp, dp, Bitmap.Config.ARGB_8888);
					bitmap.eraseColor(Color.TRANSPARENT);
					Canvas canvas = new Canvas(bitmap);
					RectF rect = new RectF();
					rect.set(0f, 0f, (float) dp, (float) dp);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

					// CLAMP repeats edge pixels if the scaled photo is smaller than the target
					// square.
					BitmapShader shader = new BitmapShader(scaledPhoto,
							Shader.TileMode.CLAMP,
							Shader.TileMode.CLAMP);

					paint.setShader(shader);
					canvas.drawRoundRect(rect,
							(float) photo.getWidth(),
							(float) photo.getHeight(),
							paint);

					try {
						// Detaches the canvas from the finished bitmap; a failure here is ignored
						// because drawing is already done.
						canvas.setBitmap(null);
					} catch (Exception e) {
					}
				}
			}
			catch (Throwable e) {
				// Fall back to the decoded photo without rounding
				bitmap = photo;
				UILog.d(TAG, "Failed to make bitmap from file");
			}
		}

		// A missing file, an undecodable photo or a fallback with a null photo leaves bitmap null,
		// which selects the default avatar.
		Icon icon = bitmap != null ?
				Icon.createWithBitmap(bitmap) :
				Icon.createWithResource(App.getInstance(), R.drawable.ic_default_avatar);

		Intent i = new Intent(App.getInstance(), ChatActivity.class)
				.setAction("action_chat")
				.putExtra("extra_chat_id", chatId)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The id embeds the chat id, e.g. chat_shortcut42 for chat 42, and the intent carries that
		// id as extra_chat_id.
		addShortcut(CHAT_ID+chatId, fullName, icon, i);
	}
	

	private void addShortcut(String id, String label, Icon icon, Intent intent){

		ShortcutInfo shortcut = new ShortcutInfo.Builder(App.getInstance(), id)
				.setShortLabel(label)
				.setLongLabel(label)
				.setIcon(icon)
				.setIntent(intent)
				.build();

		shortcutInfoList.add(shortcut);

		// setDynamicShortcuts replaces the published set, so the full accumulated list is passed
		// each time.
		shortcutManager.setDynamicShortcuts(shortcutInfoList);
	}

	public boolean exceededShortcutsCount(){
		return shortcutsCount > SHORTCUTS_LIMIT;
	}
}
