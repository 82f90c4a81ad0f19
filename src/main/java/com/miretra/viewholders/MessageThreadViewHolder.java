/*
 * Holds the views of one message-thread row, looked up by id once when the holder is built, so
 * binding code reads them through getters instead of searching the row on every bind. The fields
 * have no setters, so every getter returns the reference found in the constructor.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.R;

public class MessageThreadViewHolder extends RecyclerView.ViewHolder {
    /**
     * Each view field is assigned only in the constructor, and findViewById gives null for any id
     * the inflated row lacks.
     */
    private ImageView userPhoto, adPhoto, lastMessageStatus, btnFav, menuIcon;
    private TextView userName, unreadMessagesCountText, lastMessage, date, title, text3;

    public MessageThreadViewHolder(View view) {
        super(view);
        userPhoto = (ImageView) view.findViewById(R.id.message_user_picture);
        adPhoto = (ImageView) view.findViewById(R.id.message_ad_picture);
        userName = (TextView) view.findViewById(R.id.message_user_name);
        text3 = (TextView) view.findViewById(R.id.message_text_3);
        unreadMessagesCountText = (TextView) view.findViewById(R.id.message_unread_count_text);
        // No cast is needed here because the generic findViewById infers ImageView from the field
        // type.
        btnFav = view.findViewById(R.id.btn_fav);
        lastMessage = (TextView) view.findViewById(R.id.message_last_message);
        lastMessageStatus = (ImageView) view.findViewById(R.id.message_last_message_status);
        date = (TextView) view.findViewById(R.id.message_date);
        menuIcon = (ImageView) view.findViewById(R.id.menu_icon);
        title = (TextView) view.findViewById(R.id.message_title);
    }

    public ImageView getUserPhoto() {
        return userPhoto;
    }

    public ImageView getAdPhoto() {
        return adPhoto;
    }

    public TextView getUserName() {
        return userName;
    }

    public TextView getUnreadMessagesCountText() {
        return unreadMessagesCountText;
    }

    public ImageView getBtnFav() {
        return btnFav;
    }

    public TextView getLastMessage() {
        return lastMessage;
    }

    public TextView getDate() {
        return date;
    }

    public ImageView getLastMessageStatus() {
        return lastMessageStatus;
    }

    public ImageView getMenuIcon() {
        return menuIcon;
    }

    /**
     * Marked nullable because findViewById returns null when the row's layout has no message_title
     * view, so callers must check before using it.
     */
    @Nullable
    public TextView getTitle() {
        return title;
    }

    public TextView getText3() {
        return text3;
    }
}
