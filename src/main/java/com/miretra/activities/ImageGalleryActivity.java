/*
 * Full-screen viewer for the pictures of one Item passed in the intent. A ViewPager's adapter
 * makes one GalleryImageFragment per picture hash, alongside a page indicator, left and right
 * arrow areas and a close button. The starting page comes from the "position" extra. The activity
 * also acts as a Shareable, building per-channel share texts from the item's title, its share URL
 * or a given user name. It uses a different template when the item belongs to the logged-in user.
 */
package com.miretra.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.CallbackManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.miretra.BaseApplication;
import com.miretra.base.R;
import com.miretra.fragments.GalleryImageFragment;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.interfaces.ImageZoomListener;
import com.miretra.interfaces.Shareable;
import com.miretra.models.Item;
import com.miretra.utils.PageIndicator;
import com.miretra.utils.MiretraLoginManager;
import com.miretra.utils.ShareHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageGalleryActivity extends TrackedActivity implements ImageZoomListener, Shareable {

	/**
	 * Intent extra keys: ITEM_KEY holds a Serializable Item, and POSITION_KEY holds the page index
	 * to open.
	 */
	public static final String ITEM_KEY = "item";
	public static final String POSITION_KEY = "position";

	private static final int DEFAULT_POSITION = 0;
	private static final int ROTATION_STEP = 90;

	private Item mPost;
	private Map<Integer, Float> picsratioHashMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title bar and status bar are removed before super.onCreate and setContentView,
		// because window features must be requested before content is added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imagegallery);
		picsratioHashMap = new HashMap<>();
		final ViewPager mViewPagerPostImages = findViewById(R.id.imagegallery_postimages);
		mPost = (Item) getIntent().getSerializableExtra(ITEM_KEY);

		// Without an Item the pager gets no adapter and setListeners is skipped, so none of its
		// handlers read mPost while it is null.
		if (mPost == null) { return; }

		GalleryViewPagerImageAdapter postImageAdapter = new GalleryViewPagerImageAdapter(getSupportFragmentManager(),
				mPost.getPicsHashes());

		mViewPagerPostImages.setAdapter(postImageAdapter);

		PageIndicator indicator = (PageIndicator) findViewById(R.id.imagegallery_images_indicator);
		// With one picture or none the indicator is hidden but keeps its space, since INVISIBLE is
		// used rather than GONE.
		if (postImageAdapter.getCount() <= 1) {
			((View) indicator).setVisibility(View.INVISIBLE);
		} else {
			indicator.setViewPager(mViewPagerPostImages);
		}

		// ViewPager clamps an out-of-range position, so 7 with 3 pictures opens index 2.
		mViewPagerPostImages.setCurrentItem(getIntent().getIntExtra(POSITION_KEY, DEFAULT_POSITION));

		setListeners();
	}

	private void setListeners() {

		findViewById(R.id.gallery_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});


		final ViewPager photoSlider = findViewById(R.id.imagegallery_postimages);
		// The arrow views only get taps (little horizontal movement); the pager gets every event so it can still swipe
		final View.OnTouchListener onTouchListener = new View.OnTouchListener() {

			private float downX;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					// A move or lift more than 25 px from the down point is withheld from the
					// arrow, so a swipe that starts on an arrow does not end as a click. For
					// example, down at x=100 and up at x=140 never reaches the arrow's click
					// handling.
					if (Math.abs(event.getX() - this.downX) < 25) {
						view.onTouchEvent(event);
					}
					break;

				case MotionEvent.ACTION_DOWN:
					this.downX = event.getX();
					view.onTouchEvent(event);
					break;

				default:
					view.onTouchEvent(event);
				}
				// The pager's own result is returned. An IllegalArgumentException thrown while it
				// handles the event is printed and the event reported as not consumed.
				try {
					return photoSlider.onTouchEvent(event);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return false;
				}
			}
		};
		final List<String> picturesReference = mPost.getPicsHashes();
		// Arrow clicks and touch forwarding are wired only when there are at least two pictures.
		if (!CollectionUtils.isEmpty(picturesReference) && picturesReference.size() > 1) {
			findViewById(R.id.imagegallery_left_photo_view).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stops at the first page: on index 0 this computes -1 and nothing moves.
					int currentPage = photoSlider.getCurrentItem() - 1;
					if (currentPage >= 0) {
						photoSlider.setCurrentItem(currentPage);
					}
				}
			});
			findViewById(R.id.imagegallery_right_photo_view).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stops at the last page: with 3 pictures, index 2 gives 3, which fails the
					// size check.
					int currentPage = photoSlider.getCurrentItem() + 1;
					if (currentPage < picturesReference.size()) {
						photoSlider.setCurrentItem(currentPage);
					}
				}
			});

			findViewById(R.id.imagegallery_left_photo_view).setOnTouchListener(onTouchListener);
			findViewById(R.id.imagegallery_right_photo_view).setOnTouchListener(onTouchListener);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * FragmentStatePagerAdapter destroys off-screen fragments and can ask getItem again for the
	 * same page, so each call builds a new fragment.
	 */
	public class GalleryViewPagerImageAdapter extends FragmentStatePagerAdapter {

		private List<String> photoHashes;

		/**
		 * Keeps the given list itself; page count and page contents follow it.
		 */
		GalleryViewPagerImageAdapter(FragmentManager fragmentManager, List<String> picsReference) {
			super(fragmentManager);
			this.photoHashes = picsReference;
		}

		@Override
		public Fragment getItem(int index) {
			// Each page's fullscreen URL is built from the hash at that page's index.
			final String thumnailUrl = MiretraPicURLBuilder.itemFullscreenPic(this.photoHashes.get(index));
			Fragment postImageFragment = new GalleryImageFragment();
			Bundle args = new Bundle();

			Log.d("ImageGallery", thumnailUrl);
			args.putCharSequence("URL_PIC", thumnailUrl);
			// The fragment receives its URL under "URL_PIC" and its page index under
			// "FRAGMENT_TAG".
			args.putInt("FRAGMENT_TAG", index);

			postImageFragment.setArguments(args);
			return postImageFragment;
		}

		@Override
		public int getCount() {
			return this.photoHashes.size();
		}

	}

	@Override
	public void onPositiveZoom() {
	}

	@Override
	public void onNegativeZoom() {
	}

	@Override
	@Nullable
	public CallbackManager getFacebookCallbackManager() {
		return null;
	}

	@Override
	public String getFacebookShareMessage(@Nullable String userName) {
		return null;
	}

	@Override
	public Activity getSharingActivity() {
		return this;
	}

	@Override
	public String getShareMessage() {
		// Without an item, every message getter that checks mPost returns an empty string instead
		// of text.
		if (mPost == null) {
			return "";
		}
		String shareMessage;
		// The item's owner gets the ":1 - :2" template, and anyone else gets a resource template.
		if (isMine(mPost)) {
			shareMessage = ":1 - :2";
		} else {
			shareMessage = getResources().getString(R.string.M5HYF2);
		}
		// :2 becomes the share URL before :1 becomes the title, so a title that contains ":2" is
		// kept as is. For an own item titled "Lamp" the result is "Lamp - " followed by the URL.
		shareMessage = shareMessage.replace(":2", ShareHelper.getInstance()
						.getMiretraItemShareUrl(mPost))
				.replace(":1", mPost.getTitle());
		return shareMessage;
	}

	@Override
	public String getMessengerShareMessage(@Nullable String userName) {
		if (mPost == null) {
			return "";
		}
		String shareMessage;
		if (isMine(mPost)) {
			shareMessage = ":1 - :2";
		} else {
			shareMessage = getResources().getString(R.string.M7WEW2);
		}
		shareMessage = shareMessage.replace(":1", mPost.getTitle());
		// The user name fills :2 only when it is non-empty; with null or "" the placeholder stays,
		// so an own item "Lamp" gives "Lamp - :2".
		if (!TextUtils.isEmpty(userName)) {
			shareMessage = shareMessage.replace(":2", userName);
		}
		return shareMessage;
	}

	@Override
	public String getTwitterShareMessage(@Nullable String userName) {
		return null;
	}

	@Override
	public String getWhatsappShareMessage(@Nullable String userName) {
		if (mPost == null) {
			return "";
		}
		String shareMessage;
		if (isMine(mPost)) {
			shareMessage = ":1 - :2";
		} else {
			shareMessage = getResources().getString(R.string.M7WEW2);
		}
		shareMessage = shareMessage.replace(":1", mPost.getTitle());
		// Unlike the Messenger text, only null leaves :2 in place; an empty name removes it,
		// giving "Lamp - " for an own item.
		if (userName != null) {
			shareMessage = shareMessage.replace(":2", userName);
		}
		return shareMessage;
	}

	@Override
	public String getEmailShareMessageSubject(@Nullable String userName) {
		if (mPost == null) {
			return "";
		}
		// The subject uses its own template with just the title substituted; the user name is not
		// used.
		return getResources().getString(R.string.M7NNMP)
				.replace(":1", mPost.getTitle());
	}

	@Override
	public String getEmailShareMessageBody(@Nullable String userName) {
		if (mPost == null) {
			return "";
		}
		String shareMessage;
		if (isMine(mPost)) {
			shareMessage = ":1 - :2";
		} else {
			shareMessage = getResources().getString(R.string.M7WEW2);
		}
		shareMessage = shareMessage.replace(":1", mPost.getTitle());
		// The user name fills :2 under the same rule as the Messenger text: only when it is
		// non-empty.
		if (!TextUtils.isEmpty(userName)) {
			shareMessage = shareMessage.replace(":2", userName);
		}
		return shareMessage;
	}

	private boolean isMine(Item item) {
		MiretraLoginManager loginManager = ((BaseApplication) getApplication()).getLoginManager();

		// True only for a logged-in user whose long ID equals the item owner's ID under equals.
		// The null check on item runs before getUser is called.
		return loginManager.isUserLogged()	&& item != null &&
						item.getUser().getUserID().equals(loginManager.getUserLongID());
	}

}
