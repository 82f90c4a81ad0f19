/*
 * Feeds a ViewPager with one image page per picture hash of an item. Each page inflates
 * catlist_image_pager_item, loads the gallery list picture into it and adds it to the container.
 * The inflated view itself serves as the page key, which isViewFromObject compares by identity and
 * destroyItem removes.
 */
package com.miretra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.google.android.gms.common.util.CollectionUtils;
import com.miretra.base.R;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.models.Item;

import java.util.List;

public class CategoryItemImagesPagerAdapter extends PagerAdapter
{

    private Context context;
    private Item item;
    private ImageView previewImageView;

    public CategoryItemImagesPagerAdapter(Context c, Item item)
    {
        this.context = c;
        this.item = item;
    }

    @Override
    public int getCount()
    {
        return item.getPicsHashes().size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position)
    {
        // Inflate the layout resource that'll be returned
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.catlist_image_pager_item, container, false);

        // Keeps the image view of the first page only the first time position 0 is built; later
        // rebuilds of that page leave the stored view unchanged.
        if (position == 0 && previewImageView == null)
        {
            //noinspection ConstantConditions
            previewImageView = layout.findViewById(R.id.imageView);
        }

        List<String> hashList = item.getPicsHashes();
        if (!CollectionUtils.isEmpty(hashList))
        {
            // Turns the hash at this position into a gallery list URL and loads it at immediate
            // priority, showing a light gray placeholder until the picture arrives.
            String url = MiretraPicURLBuilder.galleryListPic(hashList.get(position));
            //noinspection ConstantConditions
            Glide.with(context).load(url)
                    .placeholder(R.drawable.placeholder_light_gray)
                    .priority(Priority.IMMEDIATE)
                    .into((ImageView) layout.findViewById(R.id.imageView));
        }
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
    {
        // The cast requires the root of catlist_image_pager_item to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View v, @NonNull Object obj)
    {
        return v == obj;
    }

}
