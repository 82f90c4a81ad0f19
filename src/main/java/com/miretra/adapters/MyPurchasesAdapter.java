package com.miretra.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.miretra.R;
import com.miretra.fragments.MyPurchasesFragment;
import com.miretra.models.Purchase;
import com.miretra.viewholders.PurchaseViewHolder;

import java.util.List;

/**
 * The fragment passed in must be a MyPurchasesFragment, since a tap casts it to open the purchase.
 */
@Deprecated
public class MyPurchasesAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {
	/** The fragment containing the RecycleView that uses this Adapter */
	protected Fragment currentFragment;
	/** A loaded holder */
	protected RecyclerView.ViewHolder postViewHolder;
	/** The RecycleView that uses this Adapter */
	protected RecyclerView postListContainer;
	/** Collection of {@link Purchase} to load */
	protected List <Purchase> purchaseList;

	public MyPurchasesAdapter(Fragment currentFragment,
	                          List <Purchase> purchaseArr,
	                          RecyclerView postList){
		super();

		this.currentFragment = currentFragment;
		this.purchaseList = purchaseArr;
		// Used to map a tapped view back to its position in purchaseList.
		this.postListContainer = postList;
	}

	@Override
	public int getItemCount() {
		return purchaseList.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Log.i("GRID (MyItems)", "onCreateViewHolder");
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_gridview, parent, false);

		// The listener is set once per created view, so the position is looked up from the view at
		// click time rather than captured here.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int itemPosition = postListContainer.getChildLayoutPosition(view);
				((MyPurchasesFragment) currentFragment).openPost(purchaseList.get(itemPosition));
			}
		});

		RecyclerView.ViewHolder viewHolder = new PurchaseViewHolder(v);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Log.i("GRID (MyItem)", "onBindViewHolder");
		Purchase data = purchaseList.get(position);
		// Without a photo URL, no image load is started for this row.
		if(data.getPhotoURL() != null) {
			Glide.with(currentFragment).load(data.getPhotoURL())
					.placeholder(R.drawable.placeholder_dark)
					.into(((PurchaseViewHolder) holder).getPicture());
		} else {
			Log.e(this.getClass().getName(), "No se pudo cargar la imagen del anuncio.");
		}

		// Set title of the ad
		String textTitle = data.getTitle();
		((PurchaseViewHolder)holder).getTitle().setText(textTitle);
		// Set purchases status
		setStatus((PurchaseViewHolder) holder, data);
	}

	/**
	 * Set the string of the status and choose it's color based on the purchase status.
	 * @param holder The viewholder to set the status to.
	 * @param data The purchase information containing status.
	 */
	protected void setStatus(PurchaseViewHolder holder, Purchase data) {
		// getStatus() must not be null, since equals is called on it. Only three status strings
		// are handled. Any other status leaves the text and color as they were.
		TextView status = holder.getStatus();
		// TODO refactor
		if (data.getStatus().equals("completed")){
			status.setText(R.string.M7DLF7);
			status.setTextColor(currentFragment.getResources()
					.getColor(R.color.green_secondary));
		} else if (data.getStatus().equals("awaitingShipping")) {
			status.setText(R.string.MH9TR2);
			status.setTextColor(currentFragment.getResources()
					.getColor(R.color.orange_dark));
		} else if (data.getStatus().equals("awaitingRating")){
			// TODO display icons next to this text instead
			// TODO use a non-hardcoded string
			status.setText("*Awaiting rating from buyer*");
			status.setTextColor(currentFragment.getResources()
					.getColor(R.color.orange_dark));
		}
	}
}
