/*
 * A step of the ad-posting flow where the seller types the listing title beside a thumbnail of the
 * first chosen photo. The hosting PostAdActivity drives it through the PostAdFragmentState
 * methods: isMandatoryDataFulfilled validates the title, gatherData returns it in a Bundle under
 * "title", and loadData refreshes the photo preview from the shared PhotosPostAdManager list. The
 * title is prefilled from the item being edited or from data collected earlier in the flow. The
 * toolbar and bottom buttons hand navigation back to the activity.
 */
package com.miretra.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.instantapps.InstantApps;
import com.miretra.BaseApplication;
import com.miretra.activities.PostAdActivity;
import com.miretra.analytics.TrackersManager;
import com.miretra.constants.WebUrls;
import com.miretra.interfaces.PostAdFragmentState;
import com.miretra.models.ImageHolder;
import com.miretra.post.R;
import com.miretra.utils.PhotosPostAdManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostAdStage2Fragment extends BaseFragment implements PostAdFragmentState {

    /**
     * Set in onCreateView; while it is still null, isMandatoryDataFulfilled reports the step as
     * incomplete.
     */
    private EditText titleEditText;
    private View rootView;
    /**
     * When true, gatherData returns an empty Bundle instead of reading the field; both next
     * buttons reset it to false before advancing.
     */
    private boolean skip = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_postad_stage2, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(com.miretra.base.R.string.MLGVY5); //TITLE OF THIS SCREEN

        // Previous and next are shown while cancel is hidden, so from this step the user can only
        // move backward or forward.
        toolbar.findViewById(R.id.btn_toolbar_prev).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.btn_toolbar_next).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.btn_toolbar_cancel).setVisibility(View.GONE);
        rootView.findViewById(R.id.btn_next).setVisibility(View.VISIBLE);

        // The first photo becomes the thumbnail. The count badge is shown only for two or more
        // photos; with exactly one, its visibility stays as the layout defines it. loadData
        // repeats this block and also hides the badge for exactly one photo.
        List<ImageHolder> imageHolders = PhotosPostAdManager.getInstance().getImages();
        if (imageHolders != null && !imageHolders.isEmpty()) {
            ImageHolder firstHolder = imageHolders.get(0);
            firstHolder.loadImageView((ImageView) rootView.findViewById(R.id.item_pic));
            if (imageHolders.size() > 1) {
                //SET NUMBER OF PHOTOS
                ((TextView) rootView.findViewById(R.id.number_of_photos)).setText(String.valueOf(imageHolders.size()));
                rootView.findViewById(R.id.number_of_photos_layout).setVisibility(View.VISIBLE);
            }
        } else {
            rootView.findViewById(R.id.number_of_photos_layout).setVisibility(View.GONE);
            ((ImageView) rootView.findViewById(R.id.item_pic)).setImageResource(R.drawable.noimage);
        }

        titleEditText = rootView.findViewById(R.id.title_edit_text);

        // In edit mode the item's stored title is used instead of anything collected earlier; the
        // cursor is moved to the end so typing appends.
        if (((PostAdActivity) getActivity()).isEditionMode()) {
            titleEditText.setText(((PostAdActivity) getActivity()).getItemForEdition().getTitle());
            titleEditText.setSelection(titleEditText.length());
        } else {
            // Outside edit mode an empty collected title counts as nothing entered, so the field
            // is left as the layout defines it.
            String title = ((PostAdActivity) getActivity()).getPostDataCollected().getString("title", "");
            if (!title.isEmpty()) {
                titleEditText.setText(title);
                titleEditText.setSelection(titleEditText.length());
            }
        }

        // Runs after the prefill above, so the text watcher does not fire for the prefilled title
        // and the clear button starts with the visibility the layout gives it.
        setListeners();

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The keyboard opens automatically only when the flow was not started with a taxonomy; the
        // null check is there because the method call on the activity needs an attached activity.
        if (getActivity() != null && !((PostAdActivity) getActivity()).isStartedWithTaxonomy()) {
            rootView.findViewById(R.id.title_edit_text).requestFocus();
            showKeyboard();
        }
    }

    /**
     * toggleSoftInput flips the keyboard's current state using a forced show; getContext is
     * assumed to be non-null here.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public boolean isMandatoryDataFulfilled() {
        // A null field means onCreateView has not run yet.
        if (titleEditText == null) return false;

        // Normalises the text exactly as gatherData does: trim the ends, collapse runs of spaces,
        // then drop CR and LF. For example, "  ab  c \n" becomes "ab c". Because newlines are
        // removed after spaces are collapsed, "a \n b" becomes "a  b" with two spaces.
        String title = titleEditText.getText().toString()
                .trim()
                .replaceAll(" +", " ")
                .replaceAll("\r", "")
                .replaceAll("\n", "");

        // Needs at least three characters after normalising, so "ab" fails and "a b" passes; a
        // failing title gets the error shown on the field.
        boolean isValidTitle = !TextUtils.isEmpty(title) && (title.length() >= 3);

        if (!isValidTitle) {
            titleEditText.setError(getString(R.string.MHLAKI));
            return false;
        }
        return true;
    }

    @Override
    public Bundle gatherData() {
        Bundle data = new Bundle();
        // With skip set or no view, no title key is put, but users who are not logged in still get
        // the funnel event, sent without details.
        if (skip || rootView == null) {
            if (!BaseApplication.getApplication().getLoginManager().isUserLogged())
                TrackersManager.INSTANCE.trackEvent("postFunnel4Title", null);
        } else {
            String title = titleEditText.getText().toString()
                    .trim()
                    .replaceAll(" +", " ")
                    .replaceAll("\r", "")
                    .replaceAll("\n", "");

            // In edit mode a blank field falls back to the item's existing title, and no funnel
            // event is sent in that case.
            if (((PostAdActivity) getActivity()).isEditionMode() && TextUtils.isEmpty(title)) {
                data.putString("title", ((PostAdActivity) getActivity()).getItemForEdition().getTitle());
            } else {
                // Otherwise the normalised title is stored even when it is empty, and for users
                // who are not logged in it is also attached to the funnel event.
                data.putString("title", title);
                if (!BaseApplication.getApplication().getLoginManager().isUserLogged()){
                    Map<String, String> details = new HashMap<>();
                    details.put("title", title);
                    TrackersManager.INSTANCE.trackEvent("postFunnel4Title", details);
                }
            }
        }
        return data;
    }

    @Override
    public void loadData() {
        // Does nothing before the view has been inflated.
        if (rootView == null) return;
        List<ImageHolder> imageHolders = PhotosPostAdManager.getInstance().getImages();
        if (imageHolders != null && !imageHolders.isEmpty()) {
            ImageHolder firstHolder = imageHolders.get(0);
            firstHolder.loadImageView((ImageView) rootView.findViewById(R.id.item_pic));
            // Unlike the same block in onCreateView, this also hides the badge for a single photo.
            // A count shown on an earlier visit with more photos is therefore cleared.
            if (imageHolders.size() > 1) {
                //SET NUMBER OF PHOTOS
                ((TextView) rootView.findViewById(R.id.number_of_photos)).setText(String.valueOf(imageHolders.size()));
                rootView.findViewById(R.id.number_of_photos_layout).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.number_of_photos_layout).setVisibility(View.GONE);
            }
        } else {
            rootView.findViewById(R.id.number_of_photos_layout).setVisibility(View.GONE);
            ((ImageView) rootView.findViewById(R.id.item_pic)).setImageResource(R.drawable.noimage);
        }
    }

    @Override
    public void setHelpBtnVisible() {
        // The help button stays hidden inside an instant app and before the view exists.
        if (!InstantApps.isInstantApp(BaseApplication.getContext()) && rootView != null) {
            rootView.findViewById(R.id.btn_help).setVisibility(View.VISIBLE);
        }
    }

    private void setListeners() {
        rootView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing skip here makes gatherData read the typed title when the activity
                // advances.
                skip = false;
                ((PostAdActivity) getActivity()).goToNextStage();
            }
        });

        rootView.findViewById(R.id.btn_toolbar_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip = false;
                ((PostAdActivity) getActivity()).goToNextStage();
            }
        });

        // The keyboard is hidden before stepping back so it is not left open on the previous
        // stage.
        rootView.findViewById(R.id.btn_toolbar_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PostAdActivity) getActivity()).hideKeyboard();
                ((PostAdActivity) getActivity()).backToPreviousStage();
            }
        });

        rootView.findViewById(R.id.btn_help) .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebUrls.showHelpPage(getContext());
            }
        });

        rootView.findViewById(R.id.btn_delete_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleEditText.setText("");
            }
        });

        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                // The clear button shows only while the field holds text, including text that is
                // only whitespace.
                if (text.toString().isEmpty())
                    rootView.findViewById(R.id.btn_delete_text).setVisibility(View.GONE);
                else
                    rootView.findViewById(R.id.btn_delete_text).setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // A tap anywhere on the background focuses the title, toggles the keyboard, and asks the
        // window to keep the soft input visible.
        rootView.findViewById(R.id.postad2_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        });
    }
}
