/*
 * Binds a list of addresses to reusable rows that show the name, street, city and state, and zip
 * code. Tapping a row posts the chosen address on the default event bus and closes the hosting
 * screen, so the context passed in must be an Activity.
 */
package com.miretra.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miretra.R;
import com.miretra.events.AddressEvent;
import com.miretra.models.Address;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AddressAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<Address> mAddresses;

    public AddressAdapter(Context context, List<Address> addresses) {
        this.mContext = context;
        mAddresses = addresses;
    }

    @Override
    public int getCount() {
        return mAddresses.size();
    }

    @Override
    public Object getItem(int position) {
        return mAddresses.get(position);
    }

    /**
     * Ids are plain positions, so an id points to a different address once the list shifts.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // A row is inflated only when no recycled view is offered. The holder kept in its tag
        // saves the four view lookups on every later bind.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.address_row, null);

            AddressViewHolder addressViewHolder = new AddressViewHolder();
            addressViewHolder.name = (TextView) view.findViewById(R.id.address_name);
            addressViewHolder.address = (TextView) view.findViewById(R.id.address_address);
            addressViewHolder.cityState = (TextView) view.findViewById(R.id.address_city);
            addressViewHolder.zip = (TextView) view.findViewById(R.id.address_zip);
            view.setTag(addressViewHolder);
        }
        AddressViewHolder addressViewHolder = (AddressViewHolder) view.getTag();

        final Address address = mAddresses.get(position);

        addressViewHolder.name.setText(address.getCompleteName());
        addressViewHolder.address.setText(address.getCompleteAddress());
        addressViewHolder.cityState.setText(address.getCityState());
        addressViewHolder.zip.setText(address.getZipCode());

        // A new listener is set on each bind, so a recycled row always reports the address it
        // currently shows and not an earlier one.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new AddressEvent(address, false));
                ((Activity) mContext).finish();
            }
        });

        return view;
    }

    static class AddressViewHolder {
        protected TextView name, address, cityState, zip;
    }
}
