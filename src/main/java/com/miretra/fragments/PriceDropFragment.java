/*
 * Lets the seller pick one of three preset discounts (15, 20 or 25 percent) off an item's price,
 * either as a counter-offer to a buyer's like or as a direct edit of the item's own price.
 * onCreate resolves the item from the arguments, and onCreateView inflates the layout, fills it in
 * loadView and wires the preset views in setButtonListeners. A tap reads the new price back from
 * the tapped preset's text and passes its digits to sendCounterOffer. For a like, that method
 * posts the offer and moves the host pager on through moveOn; for an item, it starts
 * ItemEditionService with the new price and finishes the activity.
 */
package com.miretra.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.util.CollectionUtils;
import com.miretra.R;
import com.miretra.MiretraApplication;
import com.miretra.activities.PriceDropActivity;
import com.miretra.constants.CurrencyConstants;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.models.Item;
import com.miretra.models.Like;
import com.miretra.services.ItemEditionService;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.LikesManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PriceDropFragment extends Fragment {

    /**
     * Argument key for a serialized Item; the like is read under the literal key "like" instead,
     * and loadView reads the item without a null check, so one of the two must be supplied.
     */
    public static final String BUNDLE_ITEM = "item";

    private View rootView;

    private Item item;
    /**
     * Null when the fragment edits an item's own price; when set, loadView shows the buyer's
     * details and sendCounterOffer posts a counter-offer.
     */
    private Like like;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle.
        like = (Like) getArguments().getSerializable("like");
        item = (Item) getArguments().getSerializable(BUNDLE_ITEM);
        if (like != null) { // The fragment could be added either with a like or with an item
            item = like.getItem();
        }

        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_price_drop, container, false);
        loadView();
        setButtonListeners();

        return rootView;
    }

    private void loadView() {
        // Only the first picture hash is used, as a thumbnail; with no hashes the image view keeps
        // whatever the layout gives it.
        List<String> picsHashes = item.getPicsHashes();
        if (!CollectionUtils.isEmpty(picsHashes)) {
            String picUrl = MiretraPicURLBuilder.genericThumbnail(picsHashes.get(0));
            ImageView itemPicture = (ImageView) rootView.findViewById(R.id.item_picture);

            Glide.with(this).load(picUrl).into(itemPicture);
        }
        if (!TextUtils.isEmpty(item.getTitle())) {
            ((TextView) rootView.findViewById(R.id.item_new_price)).setText(item.getTitle());
        }
        ((TextView) rootView.findViewById(R.id.item_price)).setText(item.getFormattedPrice());
        // With a like, the buyer's photo and name are each set only when present; without a like,
        // the whole buyer block is hidden.
        if (like != null) {
            if (like.getUser().getPhotoUrl() != null) {
                Glide.with(this).load(like.getUser().getPhotoUrl()).into((ImageView) rootView.findViewById(R.id.counteroffer_image_user));
            }
            if (like.getUser().getName() != null) {
                ((TextView) rootView.findViewById(R.id.counteroffer_name_user)).setText(like.getUser().getName());
            }
        } else {
            rootView.findViewById(R.id.counteroffer_user_layout).setVisibility(View.GONE);
        }

        View preset15off = rootView.findViewById(R.id.preset_15off);
        View preset20off = rootView.findViewById(R.id.preset_20off);
        View preset25off = rootView.findViewById(R.id.preset_25off);
        // getPrice() is a string parsed here as a double, so it must be numeric or this throws
        // NumberFormatException; a zero price hides all three presets and returns before any price
        // or discount text is set.
        if (Double.parseDouble(item.getPrice()) == 0) { // Item has free price, show nothing
            preset15off.setVisibility(View.GONE);
            preset20off.setVisibility(View.GONE);
            preset25off.setVisibility(View.GONE);
            return;
        }

        // Each preset shows the current formatted price struck through, OR-ing the strike-through
        // flag into the existing paint flags so the other flags stay set.
        String formattedOldPrice = item.getFormattedPrice();
        TextView priceOld15 = ((TextView) preset15off.findViewById(R.id.price_old));
        priceOld15.setText(formattedOldPrice);
        priceOld15.setPaintFlags(priceOld15.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        TextView priceOld20 = ((TextView) preset20off.findViewById(R.id.price_old));
        priceOld20.setText(formattedOldPrice);
        priceOld20.setPaintFlags(priceOld20.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        TextView priceOld25 = ((TextView) preset25off.findViewById(R.id.price_old));
        priceOld25.setText(formattedOldPrice);
        priceOld25.setPaintFlags(priceOld25.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        ((TextView) preset15off.findViewById(R.id.price_new)).setText(getFormattedPrice(String.valueOf(getPriceWithDiscount(15)), item.getCurrency()));
        ((TextView) preset15off.findViewById(R.id.discount_text)).setText(getString(R.string.M88IOJ).replace(":1", "15%"));
        ((TextView) preset20off.findViewById(R.id.price_new)).setText(getFormattedPrice(String.valueOf(getPriceWithDiscount(20)), item.getCurrency()));
        ((TextView) preset20off.findViewById(R.id.discount_text)).setText(getString(R.string.M88IOJ).replace(":1", "20%"));
        ((TextView) preset25off.findViewById(R.id.price_new)).setText(getFormattedPrice(String.valueOf(getPriceWithDiscount(25)), item.getCurrency()));
        ((TextView) preset25off.findViewById(R.id.discount_text)).setText(getString(R.string.M88IOJ).replace(":1", "25%"));

    }

    /**
     * One shared listener serves all three presets; v is the tapped preset container, so the
     * lookup finds that preset's own price_new child.
     */
    private void setButtonListeners() {
        View.OnClickListener buttonsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String priceText = ((TextView) v.findViewById(R.id.price_new)).getText().toString();
                // Every run of non-digits is dropped, so the offer is just the digits of the
                // displayed text; for example, a shown "16 €" gives "16", and a label with no
                // digits gives an empty string.
                String priceString = priceText.replaceAll("\\D+","");
                sendCounterOffer(priceString);
            }
        };

        rootView.findViewById(R.id.preset_15off).setOnClickListener(buttonsClickListener);
        rootView.findViewById(R.id.preset_20off).setOnClickListener(buttonsClickListener);
        rootView.findViewById(R.id.preset_25off).setOnClickListener(buttonsClickListener);
    }

    private void moveOn() {
        // When at most one like remains in LikesManager, the host activity is closed through its
        // back handling; otherwise the pager moves one page forward to the next like.
        if (LikesManager.getInstance().getCount() <= 1) {
            getActivity().onBackPressed();
        } else {
            ViewPager viewPager = ((PriceDropActivity) getActivity()).getViewPager(); // TODO: check that it's PriceDropActivity before casting!
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    private void sendCounterOffer(String offer) {
        if (like != null) {
            if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
                Toast.makeText(getActivity(), InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE, Toast.LENGTH_LONG).show();
                return;
            }

            // An empty offer, which the listener produces when the tapped text holds no digits,
            // sends nothing and leaves the screen as it is.
            if (TextUtils.isEmpty(offer)) return;

            Map<String, String> params = new HashMap<>();
            params.put("offer", offer);

            // The offer goes as a POST parameter to the like's counter-offer URL; the success
            // handler does nothing and a failure is only logged.
            new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getCounterOfferUrl(like.getId()),
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(PriceDropFragment.class.getSimpleName(), "Error");
                        }
                    }).enqueue();

            // moveOn runs right after enqueueing, without waiting for the server's reply.
            moveOn();
        } else { // Item price edition
            // Price edition is handed to ItemEditionService with the item's long id and a params
            // map holding only the new price, and then the host activity is finished.
            Intent editItemIntent = new Intent(getActivity(), ItemEditionService.class);
            editItemIntent.putExtra("itemId", item.getLongID());

            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("price", offer);

            // The cast holds because paramsMap was created as a HashMap, and the HashMap type lets
            // putExtra store it as a Serializable extra.
            HashMap<String, String> itemParams = (HashMap<String, String>) paramsMap;
            editItemIntent.putExtra("params", itemParams);
            getActivity().startService(editItemIntent);
            getActivity().finish();
        }
    }

    /**
     *
     * @param percentage - needs to be any integer between 0 and 100 (included)
     * @return the price with the percentage discount
     */
    private long getPriceWithDiscount(int percentage) {

        if (percentage < 0 || percentage > 100) {
            throw new IllegalArgumentException("Invalid percentage");
        }

        // The float price is multiplied by the remaining fraction and truncated toward zero by the
        // long cast; for example, "19.99" at 15% gives 19.99 × 0.85 ≈ 16.99, which becomes 16.
        return (long) (Float.valueOf(item.getPrice()) * (1 - (percentage / 100f)));
    }

    private String getFormattedPrice(String price, String currency) {
        // The value arrives as String.valueOf of a long, so "0" means the truncated discount
        // result was zero, for example "0.90" at 15% gives 0.765, which truncates to 0; that case
        // shows a string resource instead of a formatted amount.
        if (price.equals("0")) {
            return MiretraApplication.getContext().getString(R.string.MILUEZ);
        } else {
            return CurrencyConstants.formatPrice(price, currency);
        }
    }
}
