/*
 * Collects a payment card from a form and saves it. Text watchers insert spaces into the card
 * number and move focus through number, month, year, security code and zip as each fills. They use
 * a brand guessed from the digits by Stripe's Card model to choose the spacing and the
 * security-code length. On save, every field must be non-empty and the built Card must pass
 * validate(); only then is it added to CardsManager, a CardAddedEvent is posted on the default
 * EventBus, and the screen closes.
 */
package com.miretra.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.miretra.R;
import com.miretra.models.Card;
import com.miretra.utils.CardsManager;

import org.greenrobot.eventbus.EventBus;

public class AddCardActivity extends TrackedActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        setListeners();

        // Focus starts on the first-name field; the automatic focus jumps only run from the card
        // number field onward.
        findViewById(R.id.addcard_person_firstname).requestFocus();
    }

    private void setListeners()
    {
        findViewById(R.id.add_card_save_layout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveCard();
            }
        });

        ((EditText)findViewById(R.id.addcard_cardnumber_edittext)).addTextChangedListener(new TextWatcher()
        {
            // Shared by every call of this watcher; insertSpace edits the Editable, which fires
            // afterTextChanged again, and the flag makes that nested call return at once.
            private boolean lock = false;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // Nineteen characters is sixteen digits in four groups plus three spaces, so a
                // full number moves the cursor to the month field.
                if(s.length() >= 19)
                {
                    findViewById(R.id.addcard_expiration_month_edittext).requestFocus();
                }

                // From six characters on, the card image is refreshed on each edit.
                if(s.length() >= 6)
                {
                    loadCardImage();
                }
                // Past 17 characters no more spaces are inserted; the focus and image steps above
                // still run first.
                if (lock || s.length() > 17) return;
                lock = true;
                if(guessCardType() != "American Express")
                {
                    // The length is re-read on each pass, so inserted spaces are counted: "42424"
                    // gets a space at 4 and becomes "4242 4", then the loop stops at 9.
                    for(int i=4; i<s.length(); i+=5)
                    {
                        insertSpace(s, i);
                    }
                }
                else
                {
                    // Seventeen characters here is fifteen digits plus two spaces.
                    if(s.length() >= 17)
                    {
                        findViewById(R.id.addcard_expiration_month_edittext).requestFocus();
                    }
                    // Spaces at 4 and 11 give the 4-6-5 grouping, so "378282246310005" becomes
                    // "3782 822463 10005".
                    if(4 < s.length())
                    {
                        insertSpace(s, 4);
                    }
                    if(4+7 < s.length())
                    {
                        insertSpace(s, 4+7);
                    }
                }
                lock = false;
            }

            // Skips the insert when a space is already there, so re-running the watcher over
            // formatted text adds nothing; callers only pass positions below the length.
            public void insertSpace(Editable s, int position)
            {
                if (s.toString().charAt(position) != ' ')
                {
                    s.insert(position, " ");
                }
            }
        });

        ((EditText)findViewById(R.id.addcard_expiration_month_edittext)).addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // A two-digit month moves focus to the year field.
                if(s.length() >= 2)
                {
                    findViewById(R.id.addcard_expiration_year_edittext).requestFocus();
                }
            }
        });

        ((EditText)findViewById(R.id.addcard_expiration_year_edittext)).addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // A two-digit year moves focus to the security code field, matching the "20"
                // prefix that saveCard adds.
                if(s.length() >= 2)
                {
                    findViewById(R.id.addcard_security_code_edittext).requestFocus();
                }
            }
        });

        ((EditText)findViewById(R.id.addcard_security_code_edittext)).addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // The guessed brand sets the code length: four digits when it is American Express,
                // three otherwise, and then focus moves to zip.
                if((s.length() >= 4 && guessCardType().equals("American Express") || (s.length() >= 3 && !guessCardType().equals("American Express"))))
                {
                    findViewById(R.id.addcard_zipcode).requestFocus();
                }
            }
        });
    }

    /**
     * Spaces and hyphens are removed so only digits reach Card; a result of -1 means no image, and
     * the current one is kept.
     */
    private void loadCardImage()
    {
        int image = new Card(
                ((EditText)findViewById(R.id.addcard_cardnumber_edittext)).getText().toString().replace(" ", "").replace("-", ""),
                1,
                2099,
                "111").getImageResource();

        if(image != -1)
        {
            ((ImageView)findViewById(R.id.addcard_card_image)).setImageResource(image);
        }
    }

    /**
     * Builds a Stripe Card from the digits alone and returns its type string. It runs on every
     * edit of the number and security code fields.
     */
    private String guessCardType()
    {
        com.stripe.android.model.Card card = new com.stripe.android.model.Card(
                ((EditText)findViewById(R.id.addcard_cardnumber_edittext)).getText().toString().replace(" ", "").replace("-", ""),
                1,
                2099,
                "111");
        return card.getType();
    }

    private void saveCard()
    {
        EditText cardnumber = ((EditText)findViewById(R.id.addcard_cardnumber_edittext));
        EditText month = ((EditText)findViewById(R.id.addcard_expiration_month_edittext));
        EditText year = ((EditText)findViewById(R.id.addcard_expiration_year_edittext));
        EditText security = ((EditText)findViewById(R.id.addcard_security_code_edittext));
        EditText firstname = ((EditText)findViewById(R.id.addcard_person_firstname));
        EditText lastname = ((EditText)findViewById(R.id.addcard_person_lastname));
        EditText zipcode = ((EditText)findViewById(R.id.addcard_zipcode));

        // Checks run in order and stop at the first empty field, so only one error shows at a
        // time.
        if (checkField(cardnumber)) {return;}
        if (checkField(month)) {return;}
        if (checkField(year)) {return;}
        if (checkField(security)) {return;}
        if (checkField(firstname)) {return;}
        if (checkField(lastname)) {return;}
        if (checkField(zipcode)) {return;}

        // The year gets a "20" prefix, so "27" becomes 2027.
        final Card card = new Card(cardnumber.getText().toString(),
                Integer.parseInt(month.getText().toString()),
                Integer.parseInt("20" + year.getText().toString()),
                security.getText().toString(),
                firstname.getText().toString(),
                lastname.getText().toString(),
                zipcode.getText().toString());

        // Only a card that passes validate() is stored, announced and closes the screen; otherwise
        // a toast appears and the form stays open for correction.
        if(card.validate())
        {
            CardsManager.getInstance().addCard(card);
            EventBus.getDefault().post(new CardAddedEvent(card));
            finish();
        }
        else
        {
            Toast.makeText(this, "Error: Invalid Data*", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true, after marking the field with an error, when the field is empty; callers treat
     * true as stop.
     */
    protected boolean checkField(EditText field)
    {
        if (field.getText().toString().length() <= 0)
        {
            field.setError(getString(R.string.M6NJII));
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.simple_menu, menu);
        // Shows the up arrow, which onOptionsItemSelected handles as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Carries the saved card to EventBus subscribers.
     */
    public static class CardAddedEvent
    {
        private Card mCardMiretra;
        public CardAddedEvent(Card card){mCardMiretra = card;}
        public Card getCardMiretra(){return mCardMiretra;}
    }
}
