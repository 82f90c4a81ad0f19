/*
 * Binds a list of chat messages to list rows, one inflated message_chat_item layout per message.
 * getView first decides whether to show a day header and a sender-change spacer by comparing the
 * message with the one before it. It then picks the incoming or outgoing bubble and fills in its
 * text and time. The side comes from comparing the message's user id with the logged-in user's
 * numeric id. setMessages swaps in a new list and refreshes the rows; getCount and getView read
 * mMessages, not the ArrayAdapter's own storage.
 */
package com.miretra.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.miretra.R;
import com.miretra.activities.FirestoreChatActivity;
import com.miretra.activities.GoogleMapActivity;
import com.miretra.utils.MiretraLoginManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class FirestoreChatAdapter extends ArrayAdapter {

  public static final String TAG = "FirestoreChatAdapter";
  private final Activity activity;
  /**
   * Read directly by getCount and getView; replaced by setMessages.
   */
  private List mMessages;

  public FirestoreChatAdapter(final Activity activity, final List messages) {
    super(activity, R.layout.message_chat_item, messages);
    this.activity = activity;
    this.mMessages = messages;
  }

  @Override
  public int getCount() {
    return mMessages.size();
  }

  @SuppressLint("NewApi")
  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    FirestoreChatActivity.FirestoreMessage current;
    // A position past the end of the list prints the stack trace and returns the incoming view as
    // it is, which is null when no view is being recycled.
    try {
      current = (FirestoreChatActivity.FirestoreMessage) mMessages.get(position);
    } catch (IndexOutOfBoundsException ex) {
      ex.printStackTrace();
      return view;
    }

    if (view == null) {
      view = activity.getLayoutInflater().inflate(R.layout.message_chat_item, viewGroup, false);
    }

    if (current == null) {
      return view;
    }

    // The day header and spacer are set before the bubble so the returned creation date can feed
    // the time label.
    Date created = loadDateAndSpaceBetweenMessages(position, view, current);

    MessageView msgView = getMessageView(view, current);
    loadMessageData(msgView, current);
    loadMessageTime(msgView, created);

    return view;
  }

  private void loadMessageTime(MessageView msgView, Date created) {
    // A missing creation date shows the current time instead, formatted as hours and minutes on a
    // 24-hour clock in the device's zone, for example 14:05.
    SimpleDateFormat dateFormather = new SimpleDateFormat("HH:mm");
    dateFormather.setTimeZone(TimeZone.getDefault());
    String date;
    if (created != null) {
      date = dateFormather.format(created);
    } else {
      date = dateFormather.format(new Date());
    }
    msgView.time.setText(date);
  }

  @Nullable
  private Date loadDateAndSpaceBetweenMessages(int position, View view, FirestoreChatActivity.FirestoreMessage current) {
    Date created = current.getDateCreated();

    // Day headers compare formatted strings rather than Date values, so two messages on the same
    // local calendar day match even at different times of day.
    SimpleDateFormat dateFormather = new SimpleDateFormat("MMMM dd, yyyy");
    dateFormather.setTimeZone(TimeZone.getDefault());

    if (position != 0 && !mMessages.isEmpty()) {
      FirestoreChatActivity.FirestoreMessage previous = (FirestoreChatActivity.FirestoreMessage) mMessages.get(position - 1);

      Date previousCreated = previous.getDateCreated();
      // When either date is missing, the header is hidden rather than guessed.
      if ((previousCreated == null || created == null)
              || (dateFormather.format(created).equals(dateFormather.format(previousCreated)))) {
        hideDate(view);
      } else {
        showDate(view, created, dateFormather);
      }

      try {
        // extra spacing only when the sender changes between consecutive messages
        if (current.getUserID() == null || previous.getUserID() == null || previous.getUserID().equals(current.getUserID())) {
          View dummyHeightView = view.findViewById(R.id.chat_dummy_height);
          dummyHeightView.setVisibility(View.GONE);
        } else {
          View dummyHeightView = view.findViewById(R.id.chat_dummy_height);
          dummyHeightView.setVisibility(View.VISIBLE);
        }
      } catch (NullPointerException ex) {
        ex.printStackTrace();
      }
    } else {
      // The first row never shows the spacer, and it shows its date whenever one exists.
      View dummyHeightView = view.findViewById(R.id.chat_dummy_height);
      dummyHeightView.setVisibility(View.GONE);
      if (created != null) {
        showDate(view, created, dateFormather);
      } else {
        hideDate(view);
      }
    }
    return created;
  }

  private void hideDate(View view) {
    TextView messageDate = view.findViewById(R.id.message_date);
    messageDate.setVisibility(View.GONE);
  }

  private void loadMessageData(MessageView msgView, FirestoreChatActivity.FirestoreMessage current) {
    msgView.msg.setText(current.getMessage());
  }

  @NonNull
  private MessageView getMessageView(View view, FirestoreChatActivity.FirestoreMessage current) {
    final MessageView msgView = new MessageView();

    // Rows are recycled, so every visibility is set explicitly on each bind; otherwise a reused
    // row could keep the other side's bubble or a stale image layout.
    view.findViewById(R.id.image_relative_layout).setVisibility(View.GONE);
    view.findViewById(R.id.message_relative_layout).setVisibility(View.VISIBLE);

    if (isMessageSentToMe(current)) {
      msgView.msg = view.findViewById(R.id.message_you_text);
      msgView.time = view.findViewById(R.id.message_you_time);

      view.findViewById(R.id.message_me_layout).setVisibility(View.GONE);
      view.findViewById(R.id.message_you_layout).setVisibility(View.VISIBLE);

      // Long-pressing the bubble copies its current text to the clipboard and shows a toast; the
      // listener reads msgView.msg at press time.
      view.findViewById(R.id.message_you_layout).setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
          ClipData clip = ClipData.newPlainText("", msgView.msg.getText());
          clipboard.setPrimaryClip(clip);
          Toast.makeText(activity, activity.getString(R.string.MGQ3W4), Toast.LENGTH_SHORT).show();
          return true;
        }
      });
    } else {
      msgView.msg = view.findViewById(R.id.message_me_text);
      msgView.time = view.findViewById(R.id.message_me_time);
      // Only the outgoing side fills readIndicator; for incoming messages it stays null.
      msgView.readIndicator = view.findViewById(R.id.message_me_read_indicator);

      view.findViewById(R.id.message_you_layout).setVisibility(View.GONE);
      view.findViewById(R.id.message_me_layout).setVisibility(View.VISIBLE);

      view.findViewById(R.id.message_me_layout).setOnLongClickListener(new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
          ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
          ClipData clip = ClipData.newPlainText("", msgView.msg.getText());
          clipboard.setPrimaryClip(clip);
          Toast.makeText(activity, activity.getString(R.string.MGQ3W4), Toast.LENGTH_SHORT).show();
          return true;
        }
      });
    }
    return msgView;
  }

  private boolean isMessageSentToMe(FirestoreChatActivity.FirestoreMessage current) {
    // A message with no user id counts as sent by the current user and goes on the outgoing side.
    return current.getUserID() != null && !current.getUserID().equals(MiretraLoginManager.getInstance().getUserNumericID());
  }

  private void showDate(View view, Date created, SimpleDateFormat dateformater) {
    final String formattedDate = dateformater.format(created);

    final TextView messageDate = view.findViewById(R.id.message_date);
    messageDate.setVisibility(View.VISIBLE);
    messageDate.setText(formattedDate);
  }

  /**
   * Builds a static map image request centred on the coordinates with a marker, loads it into the
   * image view with Glide, and makes a tap open GoogleMapActivity with the coordinates as strings
   * and marker set to true.
   */
  private void setStaticMap(final ImageView imageView, final Double latitude, final Double longitude) {

    String path = "https://maps.googleapis.com/maps/api/staticmap?center="
            + latitude
            + ","
            + longitude
            + "&zoom=18&size=600x400&sensor=false&scale=2&markers=color:red%7C"
            + latitude
            + ","
            + longitude;

    Log.d(TAG, path);
    Glide.with(activity).load(path).into(imageView);

    imageView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        Intent intent = new Intent(activity, GoogleMapActivity.class);
        intent.putExtra("title", "");
        intent.putExtra("lat", String.valueOf(latitude));
        intent.putExtra("long", String.valueOf(longitude));
        intent.putExtra("marker", true);
        activity.startActivity(intent);
      }
    });
  }

  public void setMessages(List<FirestoreChatActivity.FirestoreMessage> messages) {
    // mMessages is assigned before notifyDataSetChanged so the refresh reads the new list; clear
    // and addAll keep the ArrayAdapter's own contents in step.
    this.mMessages = messages;
    clear();
    addAll(messages);
    notifyDataSetChanged();
  }

  /**
   * Holds the views chosen for one bind; fields that getMessageView does not assign stay null.
   */
  public static class MessageView {
    protected TextView msg;
    protected TextView time;
    protected ImageView image;
    public ImageView readIndicator;
    protected ProgressBar progressBar;
    protected ImageView downloadIcon;
  }

}
