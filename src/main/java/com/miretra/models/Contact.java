package com.miretra.models;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A contact read from the phone's address book, for finding friends who use the app.
 */
public class Contact {

    private final String id;
    private final String email;
    private final String phone;
    private final String name;

    /**
     * @param id the address-book id, or null when not known
     */
    public Contact(String id, String email, String phone, String name) {
        this.id = id;
        this.email = email;
        this.phone = phone;
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    /**
     * One page of contacts in address-book form: {"contacts": [{"name", "email", "phone"}, ...]}.
     */
    public static JSONObject listToAddressBookJson(List<Contact> contacts) {
        JSONObject addressBook = new JSONObject();
        JSONArray entries = new JSONArray();
        try {
            for (Contact contact : contacts) {
                JSONObject entry = new JSONObject();
                entry.put("name", contact.getName());
                entry.put("email", contact.getEmail());
                entry.put("phone", contact.getPhone());
                entries.put(entry);
            }
            addressBook.put("contacts", entries);
        } catch (JSONException e) {
            Log.e("Contact", "Could not build the address book", e);
        }
        return addressBook;
    }
}
