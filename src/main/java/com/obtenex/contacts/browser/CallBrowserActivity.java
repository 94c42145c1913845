package com.obtenex.contacts.browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelravex.core.Contact;
import com.pelravex.core.KryptCoreService;
import com.pelravex.core.action.Dial;
import com.obtenex.R;
import com.obtenex.call.CallScreenActivity;
import com.obtenex.contacts.adapter.ContactBaseCell;
import com.obtenex.contacts.adapter.ContactSingleChoiceAdapter;
import com.obtenex.contacts.adapter.IContactBaseAdapter;
import com.obtenex.settings.security.LockableActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Contact picker of the calls tab and of a running call. A tap dials the contact and opens the
 * call screen; during a call the dial adds the contact to the conference.
 */
public class CallBrowserActivity extends LockableActivity implements
        AdapterView.OnItemClickListener,
        IContactBaseAdapter {
    private ListView contactList;
    private TextView icNoData;
    private ContactSingleChoiceAdapter browserAdapter;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_contact_browser);
        contactList = findViewById(android.R.id.list);
        icNoData = findViewById(R.id.no_data);
        browserAdapter = new ContactSingleChoiceAdapter(this);
        contactList.setOnItemClickListener(this);

        icNoData.setText(R.string.contacts_no_data);
        icNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_contacts_no_data, 0, 0);

        findViewById(R.id.cancel).setOnClickListener(v -> finish());
        FloatingActionButton fab = findViewById(R.id.tab_fab_video_call);
        fab.hide();
    }

    /**
     * Lists the contacts under letter sections, as the other pickers do.
     */
    @Override
    protected void updateContent() {
        ArrayList<ContactBaseCell> cells = new ArrayList<>();
        String previous = "";
        for (Contact c : service.getContacts()) {
            String alphabet = c.name().substring(0, 1).toUpperCase();
            if (!previous.equals(alphabet)) {
                cells.add(new ContactBaseCell.ContactSectionCell(alphabet));
            }
            cells.add(new ContactBaseCell.ContactCell(c.name(), c.number(), c.icon()));
            previous = alphabet;
        }
        icNoData.setVisibility(cells.isEmpty() ? View.VISIBLE : View.GONE);
        browserAdapter.setCells(cells);
        contactList.setAdapter(browserAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        String username = ((ContactBaseCell.ContactCell) listView.getItemAtPosition(position)).username;
        boolean inCall = service.isCallRunning();
        if (!inCall && !service.getStatus().equals(KryptCoreService.Status.ONLINE)) {
            Toast.makeText(this, R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
            return;
        }
        EventBus.getDefault().post(new Dial(new String[]{username}));
        if (!inCall) {
            Intent intent = new Intent(this, CallScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("call_is_incoming", false);
            intent.putExtra("caller_username", username);
            startActivity(setSkipPin(intent));
        }
        finish();
    }

    @Override
    public int getAvatarColorFilter(final String number) {
        return service.getRandomNumber(number);
    }
}
