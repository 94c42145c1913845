/*
 * Opens ContactDetailsActivity from a caller activity, packing the contact fields into the extras
 * that screen reads, with app_skip_pin set to true. On Lollipop and later, root is passed as a
 * shared element under its own transition name. requestCode picks between a start for result and a
 * plain start.
 */
package com.obtenex.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;

public class ContactIntentAdapter {

    private Activity callerActivity;

    public ContactIntentAdapter(Activity callerActivity) {
        this.callerActivity = callerActivity;
    }

    /**
     * A requestCode of 0 means a plain start without a result, so 0 cannot serve as a request
     * code. contact_name is only set when non-null; the details screen then shows the username.
     */
    public void startContactActivity(boolean isNew, String username, String name, String avatarPath, View root, int requestCode) {
        Intent intent = new Intent(callerActivity, ContactDetailsActivity.class);
        intent.putExtra("contact_is_new", isNew);
        intent.putExtra("contact_username", username);
        intent.putExtra("contact_avatar", avatarPath);
        if (name != null) intent.putExtra("contact_name", name);
        intent.putExtra("app_skip_pin", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(callerActivity, root, root.getTransitionName());
            if (requestCode != 0) {
                callerActivity.startActivityForResult(intent, requestCode, options.toBundle());
            } else {
                callerActivity.startActivity(intent, options.toBundle());
            }
        } else {
            if (requestCode != 0) {
                callerActivity.startActivityForResult(intent, requestCode);
            } else {
                callerActivity.startActivity(intent);
            }
        }
    }

    public void startContactActivity(boolean isNew, String username, String name, String avatarPath, View root) {
        // Passing 0 selects the plain start with no result.
        startContactActivity(isNew, username, name, avatarPath, root, 0);
    }

}
