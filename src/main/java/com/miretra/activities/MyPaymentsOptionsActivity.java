/*
 * Shows the user's saved payment cards and opens the add-card screen. The cards are read from the
 * CardsManager singleton into a PaymentCardsAdapter. The list is reloaded on create and on each
 * resume. A CardAddedEvent adds a card to the adapter directly. A PaymentMethodSelectedEvent
 * closes the screen.
 */
package com.miretra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.miretra.R;
import com.miretra.adapters.PaymentCardsAdapter;
import com.miretra.models.Card;
import com.miretra.utils.CardsManager;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class MyPaymentsOptionsActivity extends TrackedActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {


    private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;
    private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;

    private PaymentCardsAdapter cardsAdapter;
    private GoogleApiClient googleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mypayments);
        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar(toolbar);

        setListeners();
        initCardsAdapter();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadCards();
    }

    /**
     * The adapter must exist before loadCards runs, because loadCards writes into it; onCreate
     * therefore calls this after setting the layout.
     */
    private void initCardsAdapter() {
        cardsAdapter = new PaymentCardsAdapter(this);
        ListView cardsListView = (ListView) findViewById(R.id.mypayments_cards_listview);
        cardsListView.setAdapter(cardsAdapter);
        loadCards();
    }

    /**
     * Clears the adapter before adding, so the double load on first launch (once here from
     * onCreate, once from onResume) leaves no duplicates. It also replaces any cards added through
     * events with CardsManager's list.
     */
    public void loadCards() {
        List<Card> cards = CardsManager.getInstance().getCards();
        cardsAdapter.clearCards();
        cardsAdapter.addCards(cards);
    }

    private void setListeners() {
        findViewById(R.id.mypayments_add_card_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewCard();
            }
        });
    }

    private void addNewCard() {
        startActivity(new Intent(this, AddCardActivity.class));
    }

    @Subscribe
    public void onEvent(AddCardActivity.CardAddedEvent event) {
        // Appends straight to the adapter without touching CardsManager; the next onResume reload
        // rebuilds the list from CardsManager.
        cardsAdapter.addCard(event.getCardMiretra());
    }

    @Subscribe
    public void onEvent(PaymentCardsAdapter.PaymentMethodSelectedEvent event) {
        // Selecting a card in the adapter ends this screen; the event carries no data that is read
        // here.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.simple_menu, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
