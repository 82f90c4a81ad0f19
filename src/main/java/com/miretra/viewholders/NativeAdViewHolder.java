/*
 * Holds the views of a native ad row: title, cover image, icon, body text, call-to-action text and
 * the enclosing layout. All are looked up once at construction.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.home.R;

public class NativeAdViewHolder extends RecyclerView.ViewHolder {
    private TextView title, callToAction, textBody;
    private ImageView coverImage, icon;
    private RelativeLayout root;

    public NativeAdViewHolder(View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.native_ad_title);
        coverImage = (ImageView) view.findViewById(R.id.native_ad_cover);
        icon = (ImageView) view.findViewById(R.id.native_ad_icon);
        callToAction = (TextView) view.findViewById(R.id.btn_call_to_action);
        textBody = (TextView) view.findViewById(R.id.native_ad_text_body);
        // The cast requires the view with id native_ad_layout to be a RelativeLayout, or
        // construction throws ClassCastException.
        root = (RelativeLayout) view.findViewById(R.id.native_ad_layout);
    }

    public RelativeLayout getRoot() {
        return root;
    }

    public TextView getTitle() {
        return title;
    }

    public ImageView getCoverImage() {
        return coverImage;
    }

    public ImageView getIcon() {
        return icon;
    }

    /**
     * The call-to-action is held as a TextView, so any TextView subclass in the layout fits this
     * getter.
     */
    public TextView getCTAButton() {
        return callToAction;
    }

    public TextView getTextBody() {
        return textBody;
    }
}
