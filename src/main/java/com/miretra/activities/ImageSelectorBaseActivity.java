/*
 * Manages an eight-slot horizontal image strip backed by the PhotosPostAdManager singleton, whose
 * image list every method reads or changes. Deletes and swaps change that list, and loadImages
 * then clears and redraws every slot from it. loadImagesIncrementally only extends the strip from
 * its last visible frame. Callers wire either setupDragAndDrop (long-press a slot, then drop it on
 * another slot to swap or on the delete view to remove) or setupDeleteListeners (tap a slot to
 * remove it). All methods need the layout to hold image1–image8 with their frames and labels, plus
 * delete_view and images_scroll.
 */
package com.miretra.activities;

import android.content.ClipData;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.miretra.models.ImageHolder;
import com.miretra.post.R;
import com.miretra.utils.PhotosPostAdManager;

abstract class ImageSelectorBaseActivity extends TrackedActivity {

    protected boolean isEditionMode;

    /**
     * Installs one shared drag listener on all eight slots and the delete view, and one long-press
     * listener on the slots. The pressed ImageView is passed to startDrag as local state, and the
     * drag listener reads it back as the source.
     */
    protected void setupDragAndDrop() {
        View.OnDragListener myDragEventListener = new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                final int action = event.getAction();
                ImageView target = ((ImageView) v);
                // For drags started by the long-press listener below, the local state is the
                // pressed slot, so source is the slot being dragged.
                ImageView source = ((ImageView) event.getLocalState());

                switch (action) {

                    // Only slots that hold an image take part, since a slot's position must be
                    // below the image count. Dragging over the empty trailing slot therefore
                    // changes nothing; hovering the trash tints it red.
                    case DragEvent.ACTION_DRAG_ENTERED:
                        if (target.getId() == R.id.delete_view) {
                            target.setColorFilter(ContextCompat.getColor(ImageSelectorBaseActivity.this, com.miretra.base.R.color.carousell_red), android.graphics.PorterDuff.Mode.MULTIPLY);
                        } else if (getImageViewPositionById(target) < PhotosPostAdManager.getInstance().getImagesCount() && target != source) {
                            // Preview the swap: show the hovered image in the dragged slot
                            ImageHolder tmp = PhotosPostAdManager.getInstance().getImages().get(getImageViewPositionById(target));
                            tmp.loadImageView(source);
                            target.setVisibility(View.INVISIBLE);
                            source.setVisibility(View.VISIBLE);
                        }
                        return false;
                    // ENDED reaches every view that returned true at STARTED, so each resets its
                    // tint and hides the trash. Each image slot posts its own loadImages; posting
                    // defers the redraw until after this callback, and the redraw makes the views
                    // match the list again, undoing any preview left by ENTERED.
                    case DragEvent.ACTION_DRAG_ENDED: {
                        target.setColorFilter(ContextCompat.getColor(ImageSelectorBaseActivity.this, com.miretra.base.R.color.white_color), android.graphics.PorterDuff.Mode.MULTIPLY);

                        ImageView trash = findViewById(R.id.delete_view);
                        trash.setAlpha(0f);

                        if(v.getId() != R.id.delete_view){
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadImages();
                                }

                            });
                        }

                        return true;
                    }
                    // Leaving a slot reverses the ENTERED preview: the hovered slot gets its own
                    // image back and is shown, and the source view is hidden again as it was at
                    // drag start.
                    case DragEvent.ACTION_DRAG_EXITED:
                        if (target.getId() == R.id.delete_view) {
                            target.setColorFilter(ContextCompat.getColor(ImageSelectorBaseActivity.this, com.miretra.base.R.color.white_color), android.graphics.PorterDuff.Mode.MULTIPLY);
                        }
                        else if (getImageViewPositionById(target) < PhotosPostAdManager.getInstance().getImagesCount() && target != source) {
                            // Undo the swap preview
                            ImageHolder tmp = PhotosPostAdManager.getInstance().getImages().get(getImageViewPositionById(target));
                            tmp.loadImageView(target);
                            target.setVisibility(View.VISIBLE);
                            source.setVisibility(View.INVISIBLE);
                        }
                        break;
                    // Returning true here is what makes a view receive the later events of this
                    // drag. The trash is opaque only while a drag runs and is set transparent
                    // again at ENDED.
                    case DragEvent.ACTION_DRAG_STARTED:
                        ImageView trash = findViewById(R.id.delete_view);
                        trash.setAlpha(1f);
                        return true;
                    // A drop on the trash deletes by photoDraggedId, saved at long-press, because
                    // the trash's id maps to no slot. A drop on another filled slot swaps the two
                    // list entries; for example, dragging image2 onto image5 calls swapImages(1,
                    // 4), and the swap is drawn only when ENDED reloads.
                    case DragEvent.ACTION_DROP:
                        if (target.getId() == R.id.delete_view) {
                            deleteImageAt(photoDraggedId);
                        } else if (getImageViewPositionById(target) < PhotosPostAdManager.getInstance().getImagesCount() && target != source) {
                            int oldPos = getImageViewPositionById(source);
                            int newPos = getImageViewPositionById(target);
                            PhotosPostAdManager.getInstance().swapImages(oldPos, newPos);
                        }
                        break;
                }
                return true;
            }
        };

        final View.OnLongClickListener myLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Empty slots cannot be dragged. With three images, image4 maps to position 3,
                // which is not below the count, so the listener returns false and no drag starts.
                photoDraggedId = getImageViewPositionById(view);
                if (photoDraggedId < PhotosPostAdManager.getInstance().getImagesCount()) {
                    // The clip carries nothing; the drop logic uses only the local state view and
                    // photoDraggedId.
                    ClipData data = ClipData.newPlainText("", "");
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                    view.startDrag(data, shadowBuilder, view, 0);
                    // The source is hidden so only the drag shadow shows. ENTERED and EXITED
                    // toggle it, and the reload at ENDED shows it again, since loadImages makes
                    // every filled slot visible.
                    view.setVisibility(View.INVISIBLE);
                    return true;
                }
                return false;
            }
        };

        findViewById(R.id.image1).setOnDragListener(myDragEventListener);
        findViewById(R.id.image2).setOnDragListener(myDragEventListener);
        findViewById(R.id.image3).setOnDragListener(myDragEventListener);
        findViewById(R.id.image4).setOnDragListener(myDragEventListener);
        findViewById(R.id.image5).setOnDragListener(myDragEventListener);
        findViewById(R.id.image6).setOnDragListener(myDragEventListener);
        findViewById(R.id.image7).setOnDragListener(myDragEventListener);
        findViewById(R.id.image8).setOnDragListener(myDragEventListener);
        findViewById(R.id.delete_view).setOnDragListener(myDragEventListener);

        findViewById(R.id.image1).setOnLongClickListener(myLongClickListener);
        findViewById(R.id.image2).setOnLongClickListener(myLongClickListener);
        findViewById(R.id.image3).setOnLongClickListener(myLongClickListener);
        findViewById(R.id.image4).setOnLongClickListener(myLongClickListener);
        findViewById(R.id.image5).setOnLongClickListener(myLongClickListener);
        findViewById(R.id.image6).setOnLongClickListener(myLongClickListener);
        findViewById(R.id.image7).setOnLongClickListener(myLongClickListener);
        findViewById(R.id.image8).setOnLongClickListener(myLongClickListener);
    }

    /**
     * Maps slot views to zero-based list positions, image1 to 0 through image8 to 7; any other
     * view falls back to 3. Callers compare the result with the image count to tell filled slots
     * from empty ones.
     */
    private int getImageViewPositionById(View view) {
        if (view.getId() == R.id.image1) return 0;
        if (view.getId() == R.id.image2) return 1;
        if (view.getId() == R.id.image3) return 2;
        if (view.getId() == R.id.image4) return 3;
        if (view.getId() == R.id.image5) return 4;
        if (view.getId() == R.id.image6) return 5;
        if (view.getId() == R.id.image7) return 6;
        if (view.getId() == R.id.image8) return 7;
        return 3;
    }

    /**
     * Rebuilds the whole strip: clears every drawable and hides frames 2–8, then relies on switch
     * fall-through so a count n enters at case n and runs down to case 1. Along the way it loads
     * images n−1 down to 0 and reveals slot n+1 as the empty next slot. For n = 3, case 3 loads
     * index 2 into image3 and shows slot 4, case 2 loads index 1 and shows slot 3, and case 1
     * loads index 0 and shows slot 2.
     */
    public void loadImages() {
        ((ImageView) findViewById(R.id.image1)).setImageDrawable(null);

        ((ImageView) findViewById(R.id.image2)).setImageDrawable(null);
        findViewById(R.id.image_frame2).setVisibility(View.GONE);

        ((ImageView) findViewById(R.id.image3)).setImageDrawable(null);
        findViewById(R.id.image_frame3).setVisibility(View.GONE);

        ((ImageView) findViewById(R.id.image4)).setImageDrawable(null);
        findViewById(R.id.image_frame4).setVisibility(View.GONE);

        ((ImageView) findViewById(R.id.image5)).setImageDrawable(null);
        findViewById(R.id.image_frame5).setVisibility(View.GONE);

        ((ImageView) findViewById(R.id.image6)).setImageDrawable(null);
        findViewById(R.id.image_frame6).setVisibility(View.GONE);

        ((ImageView) findViewById(R.id.image7)).setImageDrawable(null);
        findViewById(R.id.image_frame7).setVisibility(View.GONE);

        ((ImageView) findViewById(R.id.image8)).setImageDrawable(null);
        findViewById(R.id.image_frame8).setVisibility(View.GONE);

        switch (PhotosPostAdManager.getInstance().getImagesCount()) {
            // With no images nothing is loaded, and only slot 1, made visible after the switch, is
            // shown, empty.
            case 0:
                break;
            // Counts of 8 or more land here, load index 7 into image8 and fall into case 7. There
            // is no slot past image8, so images beyond the eighth are not drawn.
            default:
                PhotosPostAdManager.getInstance().getImages().get(7).loadImageView((ImageView) findViewById(R.id.image8));
            case 7:
                PhotosPostAdManager.getInstance().getImages().get(6).loadImageView((ImageView) findViewById(R.id.image7));
                findViewById(R.id.image8).setVisibility(View.VISIBLE);
                findViewById(R.id.image_text8).setVisibility(View.VISIBLE);
                findViewById(R.id.image_frame8).setVisibility(View.VISIBLE);
            case 6:
                PhotosPostAdManager.getInstance().getImages().get(5).loadImageView((ImageView) findViewById(R.id.image6));
                findViewById(R.id.image7).setVisibility(View.VISIBLE);
                findViewById(R.id.image_text7).setVisibility(View.VISIBLE);
                findViewById(R.id.image_frame7).setVisibility(View.VISIBLE);
            case 5:
                PhotosPostAdManager.getInstance().getImages().get(4).loadImageView((ImageView) findViewById(R.id.image5));
                findViewById(R.id.image6).setVisibility(View.VISIBLE);
                findViewById(R.id.image_text6).setVisibility(View.VISIBLE);
                findViewById(R.id.image_frame6).setVisibility(View.VISIBLE);
            case 4:
                PhotosPostAdManager.getInstance().getImages().get(3).loadImageView((ImageView) findViewById(R.id.image4));
                findViewById(R.id.image5).setVisibility(View.VISIBLE);
                findViewById(R.id.image_text5).setVisibility(View.VISIBLE);
                findViewById(R.id.image_frame5).setVisibility(View.VISIBLE);
            case 3:
                PhotosPostAdManager.getInstance().getImages().get(2).loadImageView((ImageView) findViewById(R.id.image3));
                findViewById(R.id.image4).setVisibility(View.VISIBLE);
                findViewById(R.id.image_text4).setVisibility(View.VISIBLE);
                findViewById(R.id.image_frame4).setVisibility(View.VISIBLE);
            case 2:
                PhotosPostAdManager.getInstance().getImages().get(1).loadImageView((ImageView) findViewById(R.id.image2));
                findViewById(R.id.image3).setVisibility(View.VISIBLE);
                findViewById(R.id.image_text3).setVisibility(View.VISIBLE);
                findViewById(R.id.image_frame3).setVisibility(View.VISIBLE);
            case 1:
                findViewById(R.id.image2).setVisibility(View.VISIBLE);
                findViewById(R.id.image_text2).setVisibility(View.VISIBLE);
                PhotosPostAdManager.getInstance().getImages().get(0).loadImageView((ImageView) findViewById(R.id.image1));
                findViewById(R.id.image_frame2).setVisibility(View.VISIBLE);

        }
        // Slot 1 is shown for every count, including zero, because the switch only reveals slots
        // 2–8.
        findViewById(R.id.image1).setVisibility(View.VISIBLE);
        findViewById(R.id.image_text1).setVisibility(View.VISIBLE);
        findViewById(R.id.image_frame1).setVisibility(View.VISIBLE);

        // The scroll is posted so it runs after this method returns and the strip has taken its
        // new visibility. It keeps the rightmost, newest slot in view.
        findViewById(R.id.images_scroll).post(new Runnable() {

            @Override
            public void run() {
                HorizontalScrollView scrollview = findViewById(R.id.images_scroll);
                scrollview.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Extends the strip without clearing it: finds the highest visible frame i, then falls through
     * from case i, loading each image the count allows and revealing the following slot. With
     * frames 1–3 visible and a count of 4, i = 3: case 3 reloads index 2 into image3 and shows
     * slot 4, case 4 loads index 3 and shows slot 5, and cases 5–8 fail their checks. It never
     * hides a slot, so a shrinking list needs loadImages instead.
     */
    public void loadImagesIncrementally() {
        int imagesCount = PhotosPostAdManager.getInstance().getImagesCount();
        // Continue loading from the last visible frame
        int i = findViewById(R.id.image_frame8).getVisibility() == View.VISIBLE ? 8 :
                findViewById(R.id.image_frame7).getVisibility() == View.VISIBLE ? 7 :
                        findViewById(R.id.image_frame6).getVisibility() == View.VISIBLE ? 6 :
                                findViewById(R.id.image_frame5).getVisibility() == View.VISIBLE ? 5 :
                                        findViewById(R.id.image_frame4).getVisibility() == View.VISIBLE ? 4 :
                                                findViewById(R.id.image_frame3).getVisibility() == View.VISIBLE ? 3 :
                                                        findViewById(R.id.image_frame2).getVisibility() == View.VISIBLE ? 2 : 1;
        switch (i) {
            case 1:
                if (imagesCount >= 1) {
                    Log.d("lalala", "1");
                    findViewById(R.id.image2).setVisibility(View.VISIBLE);
                    findViewById(R.id.image_text2).setVisibility(View.VISIBLE);
                    PhotosPostAdManager.getInstance().getImages().get(0).loadImageView((ImageView) findViewById(R.id.image1));
                    findViewById(R.id.image_frame2).setVisibility(View.VISIBLE);
                }
            case 2:
                if (imagesCount >= 2) {
                    Log.d("lalala", "2");
                    PhotosPostAdManager.getInstance().getImages().get(1).loadImageView((ImageView) findViewById(R.id.image2));
                    findViewById(R.id.image3).setVisibility(View.VISIBLE);
                    findViewById(R.id.image_text3).setVisibility(View.VISIBLE);
                    findViewById(R.id.image_frame3).setVisibility(View.VISIBLE);
                }
            case 3:
                if (imagesCount >= 3) {
                    Log.d("lalala", "3");
                    PhotosPostAdManager.getInstance().getImages().get(2).loadImageView((ImageView) findViewById(R.id.image3));
                    findViewById(R.id.image4).setVisibility(View.VISIBLE);
                    findViewById(R.id.image_text4).setVisibility(View.VISIBLE);
                    findViewById(R.id.image_frame4).setVisibility(View.VISIBLE);
                }
            case 4:
                if (imagesCount >= 4) {
                    Log.d("lalala", "4");
                    PhotosPostAdManager.getInstance().getImages().get(3).loadImageView((ImageView) findViewById(R.id.image4));
                    findViewById(R.id.image5).setVisibility(View.VISIBLE);
                    findViewById(R.id.image_text5).setVisibility(View.VISIBLE);
                    findViewById(R.id.image_frame5).setVisibility(View.VISIBLE);
                }
            case 5:
                if (imagesCount >= 5) {
                    Log.d("lalala", "5");
                    PhotosPostAdManager.getInstance().getImages().get(4).loadImageView((ImageView) findViewById(R.id.image5));
                    findViewById(R.id.image6).setVisibility(View.VISIBLE);
                    findViewById(R.id.image_text6).setVisibility(View.VISIBLE);
                    findViewById(R.id.image_frame6).setVisibility(View.VISIBLE);
                }
            case 6:
                if (imagesCount >= 6) {
                    Log.d("lalala", "6");
                    PhotosPostAdManager.getInstance().getImages().get(5).loadImageView((ImageView) findViewById(R.id.image6));
                    findViewById(R.id.image7).setVisibility(View.VISIBLE);
                    findViewById(R.id.image_text7).setVisibility(View.VISIBLE);
                    findViewById(R.id.image_frame7).setVisibility(View.VISIBLE);
                }
            case 7:
                if (imagesCount >= 7) {
                    Log.d("lalala", "7");
                    PhotosPostAdManager.getInstance().getImages().get(6).loadImageView((ImageView) findViewById(R.id.image7));
                    findViewById(R.id.image8).setVisibility(View.VISIBLE);
                    findViewById(R.id.image_text8).setVisibility(View.VISIBLE);
                    findViewById(R.id.image_frame8).setVisibility(View.VISIBLE);
                }
            // Slot 8 is the last one, so this case loads its image but reveals no further slot.
            case 8:
                if (imagesCount >= 8) {
                    Log.d("lalala", "8");
                    PhotosPostAdManager.getInstance().getImages().get(7).loadImageView((ImageView) findViewById(R.id.image8));
                }

        }

        findViewById(R.id.images_scroll).post(new Runnable() {

            @Override
            public void run() {
                HorizontalScrollView scrollview = findViewById(R.id.images_scroll);
                scrollview.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Position of the slot under the current long-press. A drop on the delete view, whose own id
     * maps to no slot, uses it to know which image to remove.
     */
    private int photoDraggedId;

    /**
     * Tap-to-delete in place of dragging: tapping slot k removes list index k−1. Tapping an empty
     * slot only reloads the strip, since deleteImageAt ignores positions at or past the count.
     */
    protected void setupDeleteListeners() {
        findViewById(R.id.image1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteImageAt(0);
            }
        });
        findViewById(R.id.image2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteImageAt(1);
            }
        });
        findViewById(R.id.image3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteImageAt(2);
            }
        });
        findViewById(R.id.image4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteImageAt(3);
            }
        });
        findViewById(R.id.image5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteImageAt(4);
            }
        });
        findViewById(R.id.image6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteImageAt(5);
            }
        });
        findViewById(R.id.image7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteImageAt(6);
            }
        });
        findViewById(R.id.image8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteImageAt(7);
            }
        });
    }

    /**
     * Removes only a position that exists; for example, pos 5 with five images is skipped. The
     * full strip is redrawn either way, because after a removal later images shift down one slot
     * and the trailing frame must be hidden.
     */
    protected void deleteImageAt(int pos) {
        if (PhotosPostAdManager.getInstance().getImagesCount() > pos) {
            PhotosPostAdManager.getInstance().removeAtPosition(pos);
        }
        loadImages();
    }
}
