/*
 * Shows a single-choice list of the service's contacts with letter headers. A tapped row is posted
 * as a contact message (type 3) to the chat id given in the intent, and the screen then closes.
 * The service is started if needed and bound in onCreate, the list is filled once the binding
 * connects, and the binding is released in onDestroy.
 */
package com.obtenex.contacts.browser;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelravex.core.Contact;
import com.pelravex.core.ServiceManager;
import com.pelravex.core.action.SendChatMessage;
import com.obtenex.App;
import com.obtenex.MainService;
import com.obtenex.R;
import com.obtenex.contacts.adapter.ContactBaseCell;
import com.obtenex.contacts.adapter.ContactSingleChoiceAdapter;
import com.obtenex.contacts.adapter.IContactBaseAdapter;
import com.obtenex.ui.ThemeUtils;
import com.obtenex.utilities.UILog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ContactBrowserActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener,
        IContactBaseAdapter {
    private final String TAG = "ContactBrowserActivity";
    private ListView contactList;
    private TextView icNoData;
    /**
     * Read from "extra_chat_id", defaulting to 0. It is the chat the chosen contact is sent to.
     */
    private int chatID;
    private MainService service;
    private ServiceManager serviceManager;
    private ContactSingleChoiceAdapter browserAdapter;
    private ArrayList<ContactBaseCell> cellArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle icicle) {
        ThemeUtils.setTheme(this);
        super.onCreate(icicle);
        setContentView(R.layout.activity_contact_browser);
        contactList = findViewById(android.R.id.list);
        icNoData = findViewById(R.id.no_data);
        browserAdapter = new ContactSingleChoiceAdapter(this);
        contactList.setOnItemClickListener(this);

        icNoData.setText(R.string.contacts_no_data);
        icNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_contacts_no_data, 0, 0);

        chatID = getIntent().getIntExtra("extra_chat_id", 0);

        serviceManager = App.getServiceManager();
        // The service is started before binding if it is not already running.
        if (!serviceManager.isServiceStarted()) {
            UILog.i(TAG, "onCreate(), service is not started. Starting..");
            serviceManager.startService();
        }
        serviceManager.bindService(connection);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        FloatingActionButton fab = findViewById(R.id.tab_fab_video_call);
        fab.hide();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UILog.i(TAG, "onDestroy()");
        // Releases the binding made in onCreate.
        serviceManager.unbindService(connection);
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            UILog.i(TAG, "onServiceConnected()");
            // populateList needs the service, so it runs only after the connection is made.
            service = ((MainService.LocalBinder) binder).getService();
            populateList();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            UILog.i(TAG, "onServiceDisconnected()");
            // Calls that need the service, such as getAvatarColorFilter, would then find service
            // null.
            service = null;
        }
    };

    void populateList() {
        UILog.i(TAG, "refreshList()");
        Contact[] contacts = service.getContacts();
        if (contacts.length == 0) {
            icNoData.setVisibility(View.VISIBLE);
            return;
        }
        String previous = "";
        for (Contact c : contacts) {
            String alphabet = c.name().substring(0, 1).toUpperCase();
            // "#1" is left out. The other contacts get a header whenever their first letter
            // changes, ignoring case, as in the chat browser's list.
            if (!c.number().equals("#1")) {
                if (!previous.equalsIgnoreCase(alphabet)) {
                    cellArrayList.add(new ContactBaseCell.ContactSectionCell(alphabet));
                }
                cellArrayList.add(new ContactBaseCell.ContactCell(c.name(), c.number(), c.icon()));
                previous = c.name().substring(0, 1).toUpperCase();
            }
        }
        icNoData.setVisibility(cellArrayList.isEmpty() ? View.VISIBLE : View.GONE);
        browserAdapter.setCells(cellArrayList);
        contactList.setAdapter(browserAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        // The text shown in the row's username_view is what gets sent as the message content.
        String toUsername = ((TextView) view.findViewById(R.id.username_view)).getText().toString();
        // message type 3 carries a contact
        EventBus.getDefault().post(new SendChatMessage(chatID, toUsername, 3, null));
        // Closes straight after posting, so only one contact can be sent per visit.
        finish();
    }

    @Override
    public int getAvatarColorFilter(final String number) {
        return service.getRandomNumber(number);
    }
}
