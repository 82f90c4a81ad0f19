/*
 * Collects a shipping address from a form and hands it off through the EventBus. Save checks the
 * required fields in turn and stops at the first empty one. It then builds an Address, posts an
 * AddressEvent and closes; nothing is stored here, so whatever subscribes to that event receives
 * the address. Per-field text watchers mark a required field as soon as its text is cleared.
 */
package com.miretra.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.miretra.R;
import com.miretra.events.AddressEvent;
import com.miretra.models.Address;

import org.greenrobot.eventbus.EventBus;

public class AddNewAddressActivity extends TrackedActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_new_address);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        initialize();
    }

    private void initialize()
    {
        final EditText firstName = (EditText) findViewById(R.id.add_new_address_first_name);
        final EditText lastName = (EditText) findViewById(R.id.add_new_address_last_name);
        final EditText streetName = (EditText) findViewById(R.id.add_new_address_street);
        // Suite or apartment is optional: it is neither checked on save nor given a watcher, and
        // an empty value is copied as is.
        final EditText suiteApt = (EditText) findViewById(R.id.add_new_address_suite_apt);
        final EditText city = (EditText) findViewById(R.id.add_new_address_city);
        final EditText state = (EditText) findViewById(R.id.add_new_address_state);
        final EditText zipCode = (EditText) findViewById(R.id.add_new_address_zip);

        findViewById(R.id.add_new_address_save_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The checks run in this order and stop at the first empty field, leaving one
                // error visible.
                if (checkField(firstName)) {return;}
                if (checkField(lastName)) {return;}
                if (checkField(streetName)) {return;}
                if (checkField(zipCode)) {return;}
                if (checkField(city)) {return;}
                if (checkField(state)) {return;}

                Address address = new Address();
                address.setName(firstName.getText().toString());
                address.setSurname(lastName.getText().toString());
                address.setStreet(streetName.getText().toString());
                address.setSuitApartment(suiteApt.getText().toString());
                address.setCity(city.getText().toString());
                address.setState(state.getText().toString());
                address.setZipCode(zipCode.getText().toString());

                // The event is the only way the address leaves this screen; it is posted before
                // finish so subscribers get it while the activity is still closing.
                EventBus.getDefault().post(new AddressEvent(address));
                finish();
            }
        });

        firstName.addTextChangedListener(getTextWatcher(firstName));
        lastName.addTextChangedListener(getTextWatcher(lastName));
        streetName.addTextChangedListener(getTextWatcher(streetName));
        city.addTextChangedListener(getTextWatcher(city));
        state.addTextChangedListener(getTextWatcher(state));
        zipCode.addTextChangedListener(getTextWatcher(zipCode));
    }

    /**
     * Returns true, with an error set on the field, when it is empty.
     */
    protected boolean checkField(EditText field)
    {
        if (field.getText().toString().length() <= 0)
        {
            field.setError(getString(R.string.M6NJII));
            return true;
        }
        return false;
    }

    /**
     * Each field gets its own watcher bound to its EditText; clearing the last character flags it
     * at once instead of waiting for save.
     */
    @NonNull
    private TextWatcher getTextWatcher(final EditText edittext)
    {
        return new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (edittext.getText().toString().length() <= 0)
                {
                    edittext.setError("This field cannot be blank");
                }
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.simple_menu, menu);
        // Shows the up arrow, which onOptionsItemSelected turns into a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }
}
