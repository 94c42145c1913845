/*
 * Settings side menu. Each row asks the hosting MainActivity to show a settings screen by a
 * fragment tag with a slide-left animation. The status line shows connection state and, when
 * online, the server code, and tapping it asks the host to use the next node. The theme row stores
 * a choice in "ssprefs" and restarts MainActivity so it takes effect. The callbacks are set in
 * onAttach only when the host is MainActivity, so the click handlers and onCreateView need that
 * host.
 */
package com.obtenex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obtenex.utilities.UIMessage;

public class NavigationMenuFragment extends Fragment {

    private LogoutInterface iLogoutInterface;
    private MainInterface iMain;

    /**
     * Taken from the App singleton in the constructor, so it is ready before the fragment is
     * attached to any context.
     */
    private final SharedPreferences sPrefs;
    /**
     * Theme values stored as an int under "theme_type"; the default theme is 0 and dark is 1.
     */
    public static final int THEME_DEFAULT = 0;
    public static final int THEME_DARK = 1;

    private TextView statusView;
    private TextView serverView;

    public NavigationMenuFragment(){

        sPrefs = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.navigation_fragment, container, false);

        view.findViewById(R.id.profile_layout).setOnClickListener((View v) ->{
            iMain.onShowFragment("PROFILE_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
        });
        view.findViewById(R.id.security_layout).setOnClickListener((View v) -> {
            iMain.onShowFragment("SECURITY_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
        });
        view.findViewById(R.id.sound_notification_layout).setOnClickListener((View v) -> {
            iMain.onShowFragment("SOUND_CONTROLS_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
        });
        view.findViewById(R.id.chat_appearance_layout).setOnClickListener((View v) -> {
            iMain.onShowFragment("CHAT_APPEARANCE_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
        });
        view.findViewById(R.id.media_management_layout).setOnClickListener((View v) -> {
            iMain.onShowFragment("MEDIA_DL_SETUP_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
        });
        view.findViewById(R.id.blocked_contact_layout).setOnClickListener((View v) -> {
            iMain.onShowFragment("BLACKLIST_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
        });
        view.findViewById(R.id.backups_layout).setOnClickListener((View v) -> {
            iMain.onShowFragment("BACKUPS_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
        });
        view.findViewById(R.id.theme_layout).setOnClickListener((View v) -> {
            selectTheme();
        });
        view.findViewById(R.id.about_layout).setOnClickListener((View v) -> {
            iMain.onShowFragment("ABOUT_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
        });
        view.findViewById(R.id.exit_layout).setOnClickListener((View v) -> {
            iLogoutInterface.exitFromApp();
        });

        // Tapping the status text makes the host switch to its next node.
        this.statusView = view.findViewById(R.id.status);
        this.statusView.setOnClickListener((View v) -> {
            iMain.useNextNode();
        });
        this.serverView = view.findViewById(R.id.server);

        TextView login = view.findViewById(R.id.login);
        // The account login is read once, at view creation.
        login.setText(iMain.getAccountLogin());

        // The status fields are filled before the view is returned, so the menu never opens with
        // blank status text.
        refreshStatus();
        // Hands this fragment to the host once its views are ready.
        this.iMain.getCurrentFragmentInNavigation(this);
        return view;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // With any other host, neither interface is set.
        if (context instanceof MainActivity){
            this.iLogoutInterface = ((MainActivity)context);
            this.iMain = ((MainActivity)context);
        }
    }

    private void selectTheme() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_theme);

        RadioGroup theme = dialog.findViewById(R.id.theme_radio_group);
        RadioButton themeDefault = dialog.findViewById(R.id.theme_default);
        RadioButton themeDark = dialog.findViewById(R.id.theme_dark);

        // An unknown stored value leaves neither radio button checked.
        int selectedTheme = getThemeType();

        if(selectedTheme == THEME_DEFAULT) {
            theme.check(themeDefault.getId());
        }
        if(selectedTheme == THEME_DARK) {
            theme.check(themeDark.getId());
        }

        // The listener is attached after the initial check, so pre-selecting the current theme
        // does not trigger a save and restart.
        theme.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
            if (checkedId == themeDefault.getId()) {
                setThemeType(THEME_DEFAULT);
            } else if (checkedId == themeDark.getId()) {
                setThemeType(THEME_DARK);
            }

            // Any selection closes the dialog, including choosing the theme already active.
            dialog.dismiss();
        });

        dialog.show();
    }

    private int getThemeType() {
        return sPrefs.getInt("theme_type", THEME_DEFAULT);
    }

    private void setThemeType(int themeType) {
        // apply writes in the background, and the restart clears the task so every screen is
        // rebuilt with the new theme.
        sPrefs.edit().putInt("theme_type", themeType).apply();

        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void refreshStatus(){
        // Indexes 0, 1 and 2 of acc_status are used for ONLINE, OFFLINE and CONNECTING. The server
        // code appears in brackets only when online, so a code "x" shows as "(x)".
        switch(iMain.getStatus()){
            case ONLINE:
                this.statusView.setText(getResources().getStringArray(R.array.acc_status)[0]);
                this.statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.online_dark));
                String serverInfo = iMain.getServerCode();
                this.serverView.setText("(" + serverInfo + ")");
                break;
            case OFFLINE:
                this.statusView.setText(getResources().getStringArray(R.array.acc_status)[1]);
                this.statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.offline));
                this.serverView.setText("");
                break;
            case CONNECTING:
                this.statusView.setText(getResources().getStringArray(R.array.acc_status)[2]);
                this.statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.connecting));
                this.serverView.setText("");
                break;
            default:
                // Any other status changes only the text; the color and server line stay as they
                // were.
                this.statusView.setText(getResources().getString(R.string.none));
        }
    }
}
