/*
 * Builds a contact list from the device's email entries in the background and hands it to the
 * requester on the main thread. A second query matches each email row with its contact's first
 * mobile number, and repeated addresses are dropped, ignoring case. The result is an empty list
 * when there is no context or no READ_CONTACTS permission. It is null when the provider returns no
 * cursor, and partial when the context disappears mid-scan.
 */
package com.miretra.tasks;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.miretra.interfaces.ContactListRequester;
import com.miretra.models.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@Deprecated
public class RetrieveContactListTask extends AsyncTask<Void, Void, List<Contact>> {

    private ContactListRequester requester;

    public RetrieveContactListTask(ContactListRequester requester) {
        this.requester = requester;
    }

    @Override
    protected List<Contact> doInBackground(Void... voids) {
        List<Contact> contactList;

        // Whether the user has the contacts permission.
        if (requester.getContext() == null || ContextCompat.checkSelfPermission(requester.getContext(),
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return new ArrayList<>();
        }
        else {
            // Emails already added, to skip duplicates
            HashSet<String> emailsList = new HashSet<>();
            ContentResolver cr;
            Context context = requester.getContext();

            if (context == null) {
                return new ArrayList<>();
            }

            cr = context.getContentResolver();

            // Only indices 1, 3 and 4 are read below: the display name, the email address (data1
            // in the Email table) and the contact ID.
            String[] projection = new String[]{
                    "_id",
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_ID,
                    "data1",
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    "_id",
                    "data1"
            };

            // Empty addresses are skipped. Rows whose name has no '@' sort first, then by name,
            // then by address ignoring case, and this order decides which duplicate is kept.
            Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, "data1 NOT LIKE ''", null, "CASE WHEN " + ContactsContract.Contacts.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + ContactsContract.Contacts.DISPLAY_NAME + ", data1 COLLATE NOCASE");

            if (cur == null) {
                return null;
            }

            List<Contact> fullList = new ArrayList<>();

            if (cur.moveToFirst()) {
                do {

                    // Stops early if the requester loses its context, and the rows gathered so far
                    // are still returned.
                    if (requester.getContext() == null) {
                        break;
                    }

                    String mName = cur.getString(1);
                    String mEmail = cur.getString(3);
                    String contactId = cur.getString(4);

                    // Runs one extra query per email row, limited to TYPE_MOBILE; the number stays
                    // empty when the contact has no mobile.
                    Cursor phones = requester.getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{"data1"},
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE
                                    + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, new String[]{contactId}, null);

                    if (phones == null) {
                        cur.close();
                        return null;
                    }

                    String number = "";

                    if (phones.moveToFirst()) {
                        int numberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        number = phones.getString(numberIndex);
                    }

                    phones.close();

                    // HashSet.add returns false for an address already seen. Of two rows whose
                    // addresses differ only in case, only the first in sort order is kept.
                    if (emailsList.add(mEmail.toLowerCase())) {
                        fullList.add(new Contact(null, mEmail, number, mName));
                    }

                } while (cur.moveToNext());
            }
            cur.close();

            contactList = new ArrayList<>();
            contactList.addAll(fullList);
            return contactList;
        }
    }

    @Override
    protected void onPostExecute(List<Contact> contactList) {
        super.onPostExecute(contactList);
        // The requester may receive an empty list or null, as described for doInBackground.
        requester.processContactList(contactList);
    }
}
