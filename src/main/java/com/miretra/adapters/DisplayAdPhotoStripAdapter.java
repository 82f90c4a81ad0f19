/*
 * Shows an item's photos as a RecyclerView strip, one row per picture hash, each loaded at low
 * priority from its item view URL. Every row has a full-screen button that opens
 * ImageGalleryActivity with the whole item and the position of the tapped photo.
 */
package com.miretra.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.miretra.activities.ImageGalleryActivity;
import com.miretra.base.R;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.models.Item;

public class DisplayAdPhotoStripAdapter extends RecyclerView.Adapter<DisplayAdPhotoStripAdapter.ImageStripItemHolder>
{
    private Context context;
    private Item item;

    public DisplayAdPhotoStripAdapter(Context context, Item item)
    {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public ImageStripItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new ImageStripItemHolder(LayoutInflater.from(context).inflate(R.layout.row_photo_with_fullscreen_button, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ImageStripItemHolder holder, int position)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        // Uses the same hash list that getItemCount sizes the strip by, so each position picks its
        // own photo.
        String url = MiretraPicURLBuilder.itemViewPic(item.getPicsHashes().get(position));

        Glide.with(context).load(url)
                .priority(Priority.LOW)
                .into(holder.imageView);

        // A new listener is set on every bind and replaces the one left from the holder's previous
        // position.
        holder.btnFullScreen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, ImageGalleryActivity.class);
                // The item travels as an Intent extra, so Item must be Serializable or Parcelable
                // for this call to compile; the position sent is the one captured when the row was
                // bound.
                intent.putExtra("item", item);
                intent.putExtra("position", position);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return item.getPicsHashes().size();
    }


    /**
     * Looks up the photo view and the full-screen button once per inflated row.
     */
    class ImageStripItemHolder extends RecyclerView.ViewHolder
    {
        private ImageView imageView;
        private View btnFullScreen;

        ImageStripItemHolder(@NonNull View itemView)
        {
            super(itemView);
            imageView = itemView.findViewById(R.id.row_image);
            btnFullScreen = itemView.findViewById(R.id.row_image_fullscreen_button);
        }
    }
}
