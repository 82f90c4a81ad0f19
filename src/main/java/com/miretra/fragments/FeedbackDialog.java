/*
 * Feedback dialog with four choices. The "no" option only closes it. Reporting a problem and
 * sending a suggestion both open the contact page through WebUrls. The like option opens
 * LikeAppDialog. Every choice ends by dismissing this dialog.
 */
package com.miretra.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;

import com.miretra.base.R;
import com.miretra.constants.WebUrls;

public class FeedbackDialog extends Dialog {

    /**
     * The constructor's context is kept here to build LikeAppDialog, while the contact-page
     * handlers use getContext().
     */
    private Context mContext;

    /**
     * The constructor is package-private, so only classes in this package can create the dialog.
     */
    FeedbackDialog(@NonNull Context context) {
        super(context);

        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because a window feature cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_feedback);

        View dialogNo = findViewById(R.id.feedback_dialog_no);
        dialogNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        View dialogReportProblem = findViewById(R.id.feedback_dialog_report_problem);
        dialogReportProblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebUrls.showContactPage(getContext());
                dismiss();
            }
        });

        View dialogSendSuggestion = findViewById(R.id.feedback_dialog_send_suggestion);
        dialogSendSuggestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebUrls.showContactPage(getContext());
                dismiss();
            }
        });

        View dialogLike = findViewById(R.id.feedback_dialog_like);
        dialogLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // LikeAppDialog is built on the stored context, not on this dialog, so it stays
                // shown after this dialog is dismissed on the next line.
                LikeAppDialog likeAppDialog = new LikeAppDialog(mContext);
                likeAppDialog.show();
                dismiss();
            }
        });
    }
}
