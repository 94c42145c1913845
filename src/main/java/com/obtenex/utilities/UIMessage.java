/*
 * Holds app-wide constants shared across screens: a preferences file name, keys for settings and
 * for intent or bundle extras, fragment tags, request and permission codes, animation ids, and
 * pixel sizes read from dimension resources. The only work done is static initialization, which
 * reads those sizes through the application instance. Stored or passed keys must keep their
 * values, or data saved under an old key is no longer found.
 */
package com.obtenex.utilities;

import com.obtenex.App;
import com.obtenex.R;

public class UIMessage {

    public static final String PREFS = "ssprefs";

    public static final String QR_CODE_PREFIX = "id:";
    public static final int DEFAULT_FONT_SIZE = 18;

    /**
     * Setting keys for vibration, tones, media storage and message previews. The strings differ
     * from the constant names (MSG_NOTIFY_VIBR is "msgNotifVibr"), so refer to the constant rather
     * than retyping the key.
     */
    public static final String MSG_NOTIFY_VIBR = "msgNotifVibr";
    public static final String MSG_IN_APP_TONES = "msgInAppTones";
    public static final String CALL_VIBR = "callVibr";
    public static final String CALL_USE_SYS = "callUseSys";
    public static final String CALL_SYS_VALUE = "callSysValue";
    public static final String NOTIF_USE_SYS = "notificationUseSys";
    public static final String NOTIF_SYS_VALUE = "notificationSysValue";
    public static final String MEDIA_STORAGE = "media_save_to_gallery";
    public static final String CHAT_WALLPAPER = "chat_wallpaper";
    public static final String SHOW_MSG_PREVIEW = "showMsgPreview";
    public static final String INITIAL_VECTOR = "initial_vector";

    /**
     * Keys for chat, device and account state. Some carry an "extra_" prefix and others do not, so
     * the prefix is no guide to how a key is used.
     */
    public static final String THEME_TYPE = "theme_type";
    public static final String CHAT_ID = "extra_chat_id";
    public static final String CHAT_TITLE = "extra_chat_title";
    public static final String DEVICE_ID_ENCRYPTED = "device_id_encrypted";
    public static final String IS_GROUP_SHOWN = "is_group_shown";
    public static final String GOOGLE_ACCOUNT = "google_account";
    public static final String IS_GOOGLE_LOGGED_IN = "is_google_logged_in";
    public static final String LAST_UPLOADED_BACKUP = "last_uploaded_backup";

    /**
     * The id key's value starts with chat_selected rather than extra_, unlike the content key
     * above it.
     */
    public static final String MESSAGE_CONTENT = "extra_message_content";
    public static final String MESSAGE_ID = "chat_selected_message_id";

    public static final String CAM_PHOTO_URI = "cam_photo_uri";
    public static final String CHAT_IMAGE = "extra_chat_image";
    public static final String MESSAGE_FILE_NAME = "extra_message_file_name";
    public static final String IS_MEDIA = "extra_is_media";
    public static final String MESSAGE_TYPE = "extra_message_type";
    public static final String SENDING_VIDEO = "sending_video";
    public static final String FILE_IS_ENCRYPTED = "extra_file_is_encrypted";

    /**
     * Call-related keys. DEFAULT_ICON_PATH and DEFAULT_GROUP_ICON_PATH use a dotted com.ui. form,
     * unlike the snake_case keys around them.
     */
    public static final String CALLER_NAME = "caller_name";
    public static final String CALLER_AVATAR = "caller_avatar";
    public static final String CALLER_USERNAME = "caller_username";
    public static final String DEFAULT_ICON_PATH = "com.ui.default_icon_path";
    public static final String DEFAULT_GROUP_ICON_PATH = "com.ui.default_group_icon_path";
    public static final String CALL_IS_INCOMING = "call_is_incoming";
    public static final String CALL_IS_ACCEPTED = "call_is_accepted";

    public static final String KEYBOARD_HEIGHT = "keyboard_height";

    public static final String CONTACT_NAME = "contact_name";
    public static final String CONTACT_AVATAR = "contact_avatar";
    public static final String CONTACT_USERNAME = "contact_username";
    public static final String CONTACT_COLOR = "contact_color";
    public static final String CONTACT_IS_NEW = "contact_is_new";

    public static final String APP_LOCKED = "app_is_locked";
    public static final String APP_SKIP_PIN = "app_skip_pin";
    public static final String LOCK_TMP_FOLDER = "lock_tmp_folder";

    public static final String FONT_SIZE = "font_size";
    public static final String CHAT_DRAFT = "extra_chat_draft";
    public static final String CHAT_OFFSET = "extra_chat_offset";
    public static final String UNREAD_MSG_COUNT = "unread_messages_count";
    public static final String CONTACTS_COUNT = "contacts_count";
    public static final String CONTACTS_SHOW_ALL = "contacts_show_all";
    public static final String BLURB_IN_COLOR = "blurb_in_color";
    public static final String BLURB_OUT_COLOR = "blurb_out_color";
    /**
     * Unlike the other keys, this value ends in an underscore, so it reads as the front part of a
     * longer key rather than a complete one.
     */
    public static final String CHAT_MUTE_STATE = "chat_mute_state_";

    public static final String CONFERENCE_CLOCK = "conference_clock";
    public static final String RECENT_CALL_TYPES = "recent_call_types";
    public static final String RECENT_CALL_TIME = "recent_call_time";
    public static final String RECENT_CALL_INDEX = "recent_call_index";

    // actions
    public static final String ACTION_CALL = "action_call";
    /**
     * Must differ from ACTION_CALL so a receiver can tell the two actions apart.
     */
    public static final String ACTION_CHAT = "action_chat";

    // fragment tags
    public static final String LICENSE_FRAG         = "LICENSE_FRAG";
    /**
     * Each fragment tag equals its constant name. Tags must stay unique, because a lookup by tag
     * cannot tell two fragments with the same tag apart.
     */
    public static final String ACC_REG_FRAG         = "ACC_REG_FRAG";
    public static final String ACC_REG_SEC_FRAG     = "ACC_REG_SEC_FRAG";
    public static final String ACC_LOG_IN_FRAG      = "ACC_LOG_IN_FRAG";
    public static final String TABS_FRAG            = "TABS_FRAG";
    public static final String SUPPORT_FRAG         = "SUPPORT_FRAG";
    public static final String PROFILE_FRAG         = "PROFILE_FRAG";
    public static final String CHAT_SCREEN_FRAG     = "CHAT_SCREEN_FRAG";
    public static final String CALL_FRAG            = "CALL_FRAG";
    public static final String CALL_IN_FRAG         = "CALL_IN_FRAG";
    public static final String CALL_OUT_FRAG        = "CALL_OUT_FRAG";
    public static final String SETTINGS_FRAG        = "SETTINGS_FRAG";
    public static final String SOUND_CONTROLS_FRAG  = "SOUND_CONTROLS_FRAG";
    public static final String BLACKLIST_FRAG       = "BLACKLIST_FRAG";
    public static final String BLACKLIST_ADD_FRAG   = "BLACKLIST_ADD_FRAG";
    public static final String RECENT_CALL_DETAILS  = "RECENT_CALL_DETAILS";
    public static final String CHAT_APPEARANCE_FRAG = "CHAT_APPEARANCE_FRAG";
    public static final String BACKUPS_FRAG         = "BACKUPS_FRAG";
    public static final String BACKUPS_NEW_FRAG     = "BACKUPS_NEW_FRAG";
    public static final String SECURITY_FRAG        = "SECURITY_FRAG";
    public static final String PIN_CHANGE_FRAG      = "PIN_CHANGE_FRAG";
    public static final String ABOUT_FRAG           = "ABOUT_FRAG";
    public static final String MEDIA_DL_SETUP_FRAG  = "MEDIA_DL_SETUP_FRAG";

    // extensions
    public static final String IMAGE_EXT = ".jpg";

    // request/intent codes
    public static final int REQUEST_CAPTURE_IMAGE = 111;
    /**
     * The request codes run from 111 to 119 and identify which started activity is returning its
     * result, so each must be distinct.
     */
    public static final int REQUEST_CAPTURE_VIDEO = 112;
    public static final int REQUEST_PICK_VIDEO = 113;
    public static final int REQUEST_PICK_FILE = 114;
    public static final int REQUEST_MSG_NOTIFY_TONE = 115;
    public static final int REQUEST_CALL_TONE = 116;
    public static final int REQUEST_PICK_IMAGE = 117;
    public static final int REQUEST_IMAGE_PREVIEW = 118;
    public static final int REQUEST_FORWARD_MESSAGE = 119;

    /**
     * These sizes are computed during class initialization through App.getInstance(), so the
     * application instance must exist before this class initializes. Compile-time constants such
     * as the strings above are inlined and do not trigger it. getDimension returns pixels as a
     * float and the cast drops the fraction, so 40.5 becomes 40.
     */
    public static final int toolbar_avatar_dimen = (int) App.getInstance().getResources().getDimension(R.dimen.toolbar_icon);
    public static final int avatar_dimen_small = (int) App.getInstance().getResources().getDimension(R.dimen.row_icon_dimen);
    public static final int header_icon_dimen = (int) App.getInstance().getResources().getDimension(R.dimen.header_icon_dimen);
    public static final int gallery_pic_dimen = (int) App.getInstance().getResources().getDimension(R.dimen.image_gallery_pic_dimen);

    // animations
    public static final int ANIMATION_NO_ANIMATION = 101;
    public static final int ANIMATION_SLIDE_LEFT = 102;
    public static final int ANIMATION_SLIDE_RIGHT = 103;
    public static final int ANIMATION_SCALE = 104;
    public static final int ANIMATION_ALPHA_IN_OUT = 105;

    // requested permissions
    public static final int RP_CAMERA = 200;
    /**
     * Each code is the previous one plus one, giving 200 for RP_CAMERA through 211 for
     * RP_READ_CONTACTS_2. Inserting a constant mid-chain shifts every later value.
     */
    public static final int RP_CAMERA_FRONT = RP_CAMERA + 1;
    public static final int RP_READ_CONTACTS = RP_CAMERA_FRONT + 1;
    public static final int RP_LOCATION = RP_READ_CONTACTS + 1;
    public static final int RP_MIC = RP_LOCATION + 1;
    public static final int RP_WRITE_STORAGE = RP_MIC + 1;
    public static final int RP_WRITE_STORAGE_DOC = RP_WRITE_STORAGE + 1;
    public static final int RP_WRITE_STORAGE_IMG = RP_WRITE_STORAGE_DOC + 1;
    public static final int RP_WRITE_STORAGE_VID = RP_WRITE_STORAGE_IMG + 1;
    public static final int RP_OVERLAY = RP_WRITE_STORAGE_VID + 1;
    public static final int RP_READ_PHONE_STATE = RP_OVERLAY + 1;
    public static final int RP_READ_CONTACTS_2 = RP_READ_PHONE_STATE + 1;
    /**
     * Fixed at 213, so 212 is left unused. If the chain above gains two entries, it reaches 213
     * and collides with this code.
     */
    public static final int RP_POST_NOTIFICATIONS = 213;

    //dialer constants
    public static final int head_icon_dimen = (int) App.getInstance().getResources().getDimension(R.dimen.call_head_icon_dimen);
    /**
     * Call-head sizes are read from resources during class initialization like the sizes above,
     * and truncated to whole pixels.
     */
    public static final int head_width = (int) App.getInstance().getResources().getDimension(R.dimen.call_head_width);
    public static final int head_height = (int) App.getInstance().getResources().getDimension(R.dimen.call_head_height);
    public static final String IS_NOTIF_MESSAGE = "is_notif_message";
    public static final String CROP_MODE_ENABLED = "crop_mode_enabled";
    public static final String IS_SEND_CAM_PHOTO = "is_send_camere_photo";
}
