/*
 * Lists the user's transactions in a RecyclerView, last list entry first, each row with a
 * thumbnail, date, price paid and a title. Purchases read "You paid …" and open ReceiptActivity
 * with the transaction as an extra. Other types read as an incoming payment and are not clickable.
 */
package com.miretra.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.util.CollectionUtils;
import com.miretra.R;
import com.miretra.activities.ReceiptActivity;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.models.Transaction;
import com.miretra.viewholders.TransactionViewHolder;

import java.util.List;

public class TransactionsAdapter extends RecyclerView.Adapter {

    private final List<Transaction> mTransactions;
    private final Context mContext;

    public TransactionsAdapter(Context context, List<Transaction> transactions) {
        mContext = context;
        mTransactions = transactions;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TransactionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        final TransactionViewHolder transactionViewHolder = (TransactionViewHolder) holder;
        // The index is reversed, so with 5 transactions position 0 shows index 4 and position 4
        // shows index 0.
        final Transaction transaction = mTransactions.get(mTransactions.size() - 1 - position);

        List<String> picHashes = transaction.getItem().getPicsHashes();
        // The first picture hash becomes a generic thumbnail URL. With no pictures the Glide
        // request is cleared, so a recycled holder does not keep the previous row's image.
        if(!CollectionUtils.isEmpty(picHashes)) {
            String thumbUrl = MiretraPicURLBuilder.genericThumbnail(picHashes.get(0));
            Glide.with(mContext)
                    .load(thumbUrl)
                    .into(transactionViewHolder.getImage());
        } else {
            Glide.with(mContext).clear(transactionViewHolder.getImage());
        }

        transactionViewHolder.getDate().setText(transaction.getDate());
        transactionViewHolder.getPrice().setText(transaction.getPricePayed());

        // The constant is on the left of equals, so a null type falls to the payment-received
        // branch.
        if (Transaction.TYPE_PURCHASE.equals(transaction.getType())) {
            transactionViewHolder.getTitle().setText("You paid " + transaction.getSeller().getName() + " for " +
                    transaction.getItem().getTitle());
            transactionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, ReceiptActivity.class);
                    intent.putExtra("transaction", transaction);
                    mContext.startActivity(intent);
                }
            });
        } else {
            transactionViewHolder.getTitle().setText("Payment from " + transaction.getBuyer().getName() + " for your " +
                    transaction.getItem().getTitle());
            // Clearing the listener stops a recycled holder that last showed a purchase from
            // opening a receipt for this row.
            transactionViewHolder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mTransactions.size();
    }
}
