package com.miretra.events;

import com.miretra.models.Address;

public class AddressEvent {

    private boolean mNewAddress = true;
    /**
     * The flag defaults to true, so the one-argument constructor always marks the address as new;
     * only the two-argument constructor can clear it.
     */
    private Address mAddress;

    public AddressEvent(Address address) {
        mAddress = address;
    }

    public AddressEvent(Address address, boolean newAddress) {
        mAddress = address;
        mNewAddress = newAddress;
    }

    public Address getAddress() {
        return mAddress;
    }

    public boolean isNewAddress() {
        return mNewAddress;
    }

}
