/*
 * Dialog base whose subclasses supply an activity theme and a way to close a loading dialog.
 */
package com.miretra.fragments;

import androidx.fragment.app.DialogFragment;

public abstract class AbstractLoginDialog extends DialogFragment {

    public abstract int getActivityTheme();
    public abstract void closeLoadingDialog();

}
