package com.miretra.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.miretra.activities.MultiPhotoSelectActivity;
import com.miretra.models.ImageHolder;
import com.miretra.post.R;
import com.miretra.utils.PhotosPostAdManager;

import java.util.ArrayList;

/**
 * Grid of the device pictures of one folder, given as file paths. Tapping a picture adds it to
 * the PhotosPostAdManager selection (up to its limit) or takes it out again; selected pictures are
 * dimmed and checked, and the activity's photo strip is redrawn after each change.
 */
public class MultiPhotoImageAdapter extends RecyclerView.Adapter<MultiPhotoImageAdapter.ImageViewHolder> {

    private static final int SELECTED_DIM_COLOR = 0x66000000;

    private final MultiPhotoSelectActivity activity;
    private ArrayList<String> images;

    public MultiPhotoImageAdapter(MultiPhotoSelectActivity activity, ArrayList<String> images) {
        this.activity = activity;
        this.images = images;
    }

    /**
     * Shows another folder's pictures.
     */
    public void setImages(ArrayList<String> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    /**
     * Redraws the cell of a picture that is being taken out of the selection elsewhere (the photo
     * strip's trash). The cell is bound on the next layout pass, after the removal.
     */
    public void delete(String uri) {
        int position = images.indexOf(uri);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        SquareFrameLayout cell = new SquareFrameLayout(context);
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView picture = new ImageView(context);
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(picture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView check = new ImageView(context);
        check.setImageResource(R.drawable.check);
        check.setScaleType(ImageView.ScaleType.CENTER);
        check.setBackgroundColor(SELECTED_DIM_COLOR);
        cell.addView(check, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        return new ImageViewHolder(cell, picture, check);
    }

    @Override
    public void onBindViewHolder(@NonNull final ImageViewHolder holder, int position) {
        final String path = images.get(position);

        holder.picture.setBackgroundColor(Color.LTGRAY);
        Glide.with(activity)
                .load(path)
                .centerCrop()
                .into(holder.picture);

        boolean selected = PhotosPostAdManager.getInstance().hasImage(path);
        holder.check.setVisibility(selected ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotosPostAdManager manager = PhotosPostAdManager.getInstance();
                if (manager.hasImage(path)) {
                    manager.remove(path);
                } else if (manager.canAddImage()) {
                    manager.add(new ImageHolder.File(path));
                } else {
                    // The selection is full: nothing changes.
                    return;
                }
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    notifyItemChanged(adapterPosition);
                }
                activity.loadImages();
            }
        });
    }

    @Override
    public int getItemCount() {
        return images == null ? 0 : images.size();
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        final ImageView picture;
        final ImageView check;

        ImageViewHolder(View itemView, ImageView picture, ImageView check) {
            super(itemView);
            this.picture = picture;
            this.check = check;
        }
    }

    /**
     * Cell as tall as it is wide, so the three-column grid is made of squares.
     */
    private static class SquareFrameLayout extends FrameLayout {
        SquareFrameLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
