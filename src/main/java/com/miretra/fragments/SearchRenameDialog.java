/*
 * Plain platform Dialog that shows the search-rename layout without a title bar. Both of its
 * buttons only dismiss it, and nothing entered in the layout is read here. Its three constructors
 * pass straight through to Dialog for the default theme, a given theme, or explicit cancel
 * settings.
 */
package com.miretra.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.miretra.R;

public class SearchRenameDialog extends Dialog {

    public SearchRenameDialog(@NonNull Context context) {
        super(context);
    }

    public SearchRenameDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected SearchRenameDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, because Android throws if
        // a window feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_search_rename);

        Button ok = (Button) this.findViewById(R.id.dialog_search_rename_ok);
        Button cancel = (Button) this.findViewById(R.id.dialog_search_rename_cancel);
        // OK behaves exactly like cancel: it closes the dialog without applying a rename.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchRenameDialog.this.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchRenameDialog.this.dismiss();
            }
        });
    }

}
