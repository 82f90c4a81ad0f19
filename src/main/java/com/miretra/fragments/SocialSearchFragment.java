/*
 * Pages through social search posts as a deprecated list fragment. It builds each page's request
 * URL from the inherited queryParams map, opens DisplayAdActivity for a tapped post, and posts an
 * EmptyFollowingsEvent when the first page comes back empty.
 */
package com.miretra.fragments;

import android.content.Intent;
import android.util.Log;

import com.miretra.activities.DisplayAdActivity;
import com.miretra.adapters.PostGridAdapter;
import com.miretra.events.EmptyFollowingsEvent;
import com.miretra.models.ApiItem;
import com.miretra.sync.ApiUrls;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

@Deprecated
public class SocialSearchFragment extends ItemListQueryFragment {

    @Override
    protected String getPostListRequestUrl(int offset) {

        // A negative offset is sent as 0; for example -5 becomes "0". queryParams is shared and
        // overwritten on each call, so only the latest offset and limit remain in it.
        if (offset >= 0) {
            queryParams.put("offset", String.valueOf(offset));
        } else {
            queryParams.put("offset", String.valueOf(0));
        }

        queryParams.put("limit", String.valueOf(minimumScrollItems));

        return ApiUrls.INSTANCE.getSocialSearchPostListUrl(queryParams);
    }

    @Override
    public void openPost(ApiItem employeeItem) {
        // Items without a long ID are ignored; otherwise the ID is passed to DisplayAdActivity as
        // the "postId" extra.
        if (employeeItem != null && (employeeItem.getLongID() != null)) {
            Log.e("POSTID", employeeItem.getLongID());
            Intent intent;
            intent = new Intent(getActivity(), DisplayAdActivity.class);
            intent.putExtra("postId", employeeItem.getLongID());
            startActivity(intent);

        }
    }


    @Override
    protected PostGridAdapter getAdapter() {
        return new PostGridAdapter(this, postList, postListContainer);
    }

    @Override
    protected void addItemsToPostList(List<ApiItem> itemsToShow, List<ApiItem> allItems) {
        super.addItemsToPostList(itemsToShow, allItems);
        // Checked after the base class has added the items: the event fires only when
        // nextOffsetToLoad reads 0 and the full list is empty.
        if (nextOffsetToLoad == 0 && allItems.isEmpty()) {
            EventBus.getDefault().post(new EmptyFollowingsEvent());
        }
    }
}
