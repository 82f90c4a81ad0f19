/*
 * Deprecated container that picks the first posting step for its child container: the category
 * picker (stage 0) or the ad form (stage 1). The choice depends on two shared preferences keyed by
 * constants of PostAdStage0Fragment: whether the user entered the posting flow, and when the
 * categories were last shown. This class reads both, clears the first and writes the second. Stage
 * 0 gets this class as its category listener; onCategorySelected replaces stage 0 with a stage 1
 * that carries the taxonomy id.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.analytics.TrackersManager;
import com.miretra.interfaces.PostAdCategoryListener;
import com.miretra.utils.DateUtils;
import com.miretra.utils.PreferencesManager;

import java.util.Date;

@Deprecated
public class PostAdImagesSelectionFragment extends BaseFragment implements PostAdCategoryListener {

    private View rootView;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_postad_images_selection, container, false);

        boolean hasEnteredPostFlow = PreferencesManager.INSTANCE.read().getBoolean(PostAdStage0Fragment.USER_ENTERED_POSTING_FLOW, false);

        // A restored stage 1 is kept, so that its arguments and state survive recreation.
        if (getChildFragmentManager().findFragmentById(R.id.container) instanceof PostAdStage1Fragment) {
            return rootView;
        }

        if (!hasEnteredPostFlow) {
            loadStage0Fragment();
        } else {
            // A missing timestamp defaults to 0, the epoch, so stage 0 is chosen. Otherwise, once
            // getDaysDifference reports 1 or more, the entered flag is cleared and the categories
            // are shown again.
            long lastTimeShowed = PreferencesManager.INSTANCE.read().getLong(PostAdStage0Fragment.CATEGORIES_DATE_LAST_SHOWN, 0);
            long timeDiffDays = DateUtils.getDaysDifference(new Date(lastTimeShowed), new Date());
            if (timeDiffDays >= 1) {
                PreferencesManager.INSTANCE.edit().putBoolean(PostAdStage0Fragment.USER_ENTERED_POSTING_FLOW, false).apply();
                loadStage0Fragment();
            } else {
                loadStage1Fragment();
            }

        }

        return rootView;
    }

    private void loadStage0Fragment() {
        PostAdStage0Fragment stage0Fragment = new PostAdStage0Fragment();
        stage0Fragment.setCategoryListener(this);
        getChildFragmentManager().beginTransaction().replace(R.id.container, stage0Fragment).commit();
        // Recording the time on each showing restarts the one-day window used above.
        PreferencesManager.INSTANCE.edit().putLong(PostAdStage0Fragment.CATEGORIES_DATE_LAST_SHOWN, new Date().getTime()).apply();
    }

    private void loadStage1Fragment() {
        PostAdStage1Fragment stage1Fragment = new PostAdStage1Fragment();
        // Created without arguments, so on this path stage 1 receives no taxonomyID.
        getChildFragmentManager().beginTransaction().replace(R.id.container, stage1Fragment).commit();
    }

    @Override
    public void onCategorySelected(int taxonomyID) {

        // The funnel event is tracked only for signed-out users.
        if (!BaseApplication.getApplication().getLoginManager().isUserLogged()) {
            TrackersManager.INSTANCE.trackEvent("postFunnel1Categories", null);
        }

        PostAdStage1Fragment stage1Fragment = new PostAdStage1Fragment();

        Bundle data = new Bundle();
        data.putInt("taxonomyID", taxonomyID);
        stage1Fragment.setArguments(data);

        getChildFragmentManager().beginTransaction().replace(R.id.container, stage1Fragment).commit();
    }
}
