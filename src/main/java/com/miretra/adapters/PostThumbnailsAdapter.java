/*
 * Backs a grid of picked photo thumbnails followed by an empty-string slot that opens the picture
 * upload options, with at most MAX_PHOTOS cells. New photos are put at the front, and once there
 * are more than four entries the empty slot is dropped; deleting a photo brings it back at the
 * end. The upload slot casts the context to SelectPicture, so the context must implement it.
 */
package com.miretra.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.joooonho.SelectableRoundedImageView;
import com.miretra.interfaces.SelectPicture;
import com.miretra.post.R;
import com.miretra.utils.ImageTransitionHolder;

import java.util.List;

public class PostThumbnailsAdapter extends BaseAdapter {
    public static final String TAG = "PostThumbnailsAdapter";
    public static final String PREFIX_PATH_STORAGE = "file://";
    /**
     * Total number of cells, counting the empty upload slot while it is present.
     */
    public static final int MAX_PHOTOS = 4;


    private final Context context;
    /**
     * The caller's list itself, not a copy, so adding and deleting here change the caller's list
     * too.
     */
    private final List<String> thumbnails;

    public PostThumbnailsAdapter(Context context, List<String> thumbnails) {
        this.context = context;
        this.thumbnails = thumbnails;
        //add an extra dummy path to the thumbnails,
        // which is used for activating the photo upload.
        this.thumbnails.add("");
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return thumbnails.size();
    }

    @Override
    public Object getItem(int position) {
        return thumbnails.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_thumbnail, parent, false);
        }
        SelectableRoundedImageView imageView = view.findViewById(R.id.thumbnail);
        setThumbnailDimensions(imageView, position);

        ImageView deleteImage = view.findViewById(R.id.delete_thumbnail);

        final String currentPathToThumbnail = thumbnails.get(position);

        // A null or empty path marks the upload slot, which hides the delete icon and opens the
        // upload options on tap.
        if (currentPathToThumbnail == null || currentPathToThumbnail.equals("")) {
            deleteImage.setVisibility(View.GONE);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //launch dialog with options
                    ((SelectPicture) context).showPictureUploadOptions();
                }
            });
        } else {
            // a recycled view may still carry the upload slot's state
            deleteImage.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(null);
            // Glide replaces the camera icon that setThumbnailDimensions has just put in place.
            Glide.with(context).load(Uri.parse(currentPathToThumbnail).toString()).placeholder(ImageTransitionHolder.getImage()).into(imageView);
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteThumbnail(currentPathToThumbnail);
                }
            });
        }

        return view;
    }

    /**
     * Example: ["a", "b", "c", ""] plus "d" becomes five entries, so the empty slot is removed,
     * leaving ["d", "a", "b", "c"].
     */
    public void addThumbnail(String thumbnail) {
        thumbnails.add(0, thumbnail);
        if (thumbnails.size() > MAX_PHOTOS) {
            //remove the first occurrence of the dummy thumbnail
            thumbnails.remove("");
        }
        notifyDataSetChanged();
    }

    /**
     * Example: deleting "a" from ["d", "a", "b", "c"] first appends "" since the list is full with
     * no slot, then removes "a", giving ["d", "b", "c", ""]. Only the first match is removed, and
     * null does nothing.
     */
    public void deleteThumbnail(String pathToDeleteThumbnail) {
        if (pathToDeleteThumbnail != null) {
            //checking if the max amount of photos has been reached, otherwise
            //the dummy thumbnail must be added again
            if (thumbnails.size() >= MAX_PHOTOS && !thumbnails.contains("")) {
                thumbnails.add(thumbnails.size(), "");
            }
            thumbnails.remove(pathToDeleteThumbnail);
            notifyDataSetChanged();
        }
    }

    private void setThumbnailDimensions(SelectableRoundedImageView imageView, int position) {
        final int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        final float density = context.getResources().getDisplayMetrics().density;
        // Dp values are rounded to whole pixels; the padding always comes out as 0 because 0.5
        // truncates to 0.
        final int spaceInPixels = (int) (4 * density + 0.5f);
        final int horizontalPadding = (int) (0 * density + 0.5f) * 2;
        // Example: width 1080 at density 2 gives a space of 8 px, so (1080 - 96 - 0) / 4 = 246 px
        // per side.
        int imageSize = (displayWidth - (spaceInPixels * 12) - horizontalPadding) / 4;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
        // Positions 0 and 3 drop the outer margin on the row's left and right edge; every other
        // cell has margins on all sides.
        if (position == 0) {
            layoutParams.setMargins(0,spaceInPixels,spaceInPixels,spaceInPixels);
        } else if (position == 3){
            layoutParams.setMargins(spaceInPixels,spaceInPixels,0,spaceInPixels);
        } else {
            layoutParams.setMargins(spaceInPixels,spaceInPixels,spaceInPixels,spaceInPixels);
        }
        imageView.setLayoutParams(layoutParams);
        // Every cell is reset to the camera look so a recycled view starts clean before any photo
        // load.
        imageView.setBackgroundResource(R.drawable.upload_thumbnail_back);
        imageView.setImageResource(R.drawable.thumbnail_camera_red);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
}
