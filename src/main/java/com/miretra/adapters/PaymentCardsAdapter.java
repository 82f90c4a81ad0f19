/*
 * Shows payment cards as rows in an AdapterView and lets the user pick or delete one. Cards enter
 * through addCard or addCards and leave through clearCards or the delete dialog, and each change
 * notifies the widget. A tap makes the card the default in the CardsManager singleton and posts a
 * PaymentMethodSelectedEvent on the default EventBus for subscribers. A long press opens a
 * confirmation dialog whose positive button deletes the card both in CardsManager and in this
 * adapter's own list.
 */
package com.miretra.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.miretra.R;
import com.miretra.models.Card;
import com.miretra.utils.CardsManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PaymentCardsAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The adapter's own list, separate from whatever CardsManager holds; it starts empty.
     */
    private List<Card> cards = new ArrayList<Card>();

    public PaymentCardsAdapter(Context c) {
        context = c;
    }

    public void addCard(Card card){
        cards.add(card);
        notifyDataSetChanged();
    }

    /**
     * Goes through addCard, so observers are notified once per card; an empty list notifies
     * nothing.
     */
    public void addCards(List<Card> list){
        for(Card card: list){
            addCard(card);
        }
    }

    public void clearCards(){
        cards.clear();
        // Invalidated rather than changed tells observers the old data is no longer valid at all.
        notifyDataSetInvalidated();
    }

    public int getCount() {
        return cards.size();
    }
    public Object getItem(int position) {
        return cards.get(position);
    }
    public long getItemId(int position) {
        // IDs are positions, so a card's ID shifts when an earlier card is removed.
        return position;
    }
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.payment_card_row, parent, false);
        }

        // Final so the listeners below capture the card this row was bound to.
        final Card currentCard = cards.get(position);

        TextView paymentCardName = v.findViewById(R.id.paymentcard_name);
        paymentCardName.setText(currentCard.getFormattedNumber());

        TextView paymentCardType = v.findViewById(R.id.paymentcard_type);
        paymentCardType.setText(currentCard.getType().getDisplayName());

        View defaultImage = v.findViewById(R.id.paymentcard_default);
        // Set both ways because a recycled row may still show another card's marker.
        defaultImage.setVisibility(currentCard.isDefault() ? View.VISIBLE : View.GONE);

        int imageResource = currentCard.getImageResource();
        // -1 means the card has no logo resource, and then the logo view is cleared.
        ImageView logoView = v.findViewById(R.id.paymentcard_type_logo);
        if(imageResource != -1){
            logoView.setImageResource(imageResource);
        } else {
            logoView.setImageDrawable(null);
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CardsManager.getInstance().setDefaultCard(currentCard);
                EventBus.getDefault().post(new PaymentMethodSelectedEvent(currentCard));
            }
        });

        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteCardDialog(currentCard);
                return true;
            }
        });

        return v;
    }

    public void showDeleteCardDialog(Card currentCard){
        new AlertDialog.Builder(context)
                .setMessage("Do you want to delete this card?*").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CardsManager.getInstance().deleteCard(currentCard);
                // Removes the first card equal to this one, then redraws.
                cards.remove(currentCard);
                notifyDataSetChanged();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();
    }

    /**
     * Carries the tapped card to EventBus subscribers.
     */
    public static class PaymentMethodSelectedEvent {
        private Card mCurrentCard;

        public PaymentMethodSelectedEvent(Card currentCard){
            mCurrentCard = currentCard;
        }

        public Card getCurrentCard(){
            return mCurrentCard;
        }
    }
}
