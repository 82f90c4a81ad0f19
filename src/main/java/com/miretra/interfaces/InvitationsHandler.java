/*
 * Checks the number of invitations and invites a contact from a View.
 */
package com.miretra.interfaces;

import android.view.View;

public interface InvitationsHandler {
    void checkNumberOfInvitations();
    void inviteContact(View view);
}
