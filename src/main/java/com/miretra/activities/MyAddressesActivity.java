/*
 * Lists the signed-in user's saved addresses and opens the add-address screen from a fixed row.
 * The list comes from the application's login manager each time loadAddresses runs. When an
 * AddressEvent for a new address arrives, that address is stored in the login manager and the list
 * is rebuilt from it.
 */
package com.miretra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.adapters.AddressAdapter;
import com.miretra.events.AddressEvent;
import com.miretra.models.Address;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class MyAddressesActivity extends TrackedActivity {

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_addresses);
        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar(toolbar);
        loadAddresses();
    }

    /**
     * Runs from onCreate and again after each new-address event, so each call re-attaches the same
     * click listener and swaps in a fresh adapter over the login manager's current list instead of
     * updating the old one.
     */
    private void loadAddresses() {
        findViewById(R.id.my_addresses_add_new_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyAddressesActivity.this, AddNewAddressActivity.class));
            }
        });
        listView = (ListView) findViewById(R.id.my_addresses_list);

        List<Address> addresses = ((BaseApplication)getApplication()).getLoginManager().getAddresses();

        AddressAdapter adapter = new AddressAdapter(this, addresses);
        listView.setAdapter(adapter);
    }

    /**
     * The toolbar's up arrow, enabled in onCreateOptionsMenu, arrives as android.R.id.home and is
     * treated as a back press.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.simple_menu, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Subscribe
    public void onEvent(AddressEvent event) {
        Log.d("MyAddresses", "onEventNewAddress");
        // Events for addresses that are not new are ignored here, so the list changes only after
        // the address is stored.
        if (event.isNewAddress()) {
            ((BaseApplication)getApplication()).getLoginManager().addAddress(event.getAddress());
            loadAddresses();
        }
    }
}
