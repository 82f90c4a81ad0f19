/*
 * Shows a list of users with a follow or unfollow button on each row, plus one footer row at the
 * end that opens the invite screen. Each user row loads the photo with Glide and shows the name,
 * and tapping the row or the photo opens the public profile for that user's id. Tapping the button
 * flips the user's following flag, sends the matching request through the shared request queue and
 * restyles the button. An error response sets the flag back and refreshes the list. With no
 * logged-in user, the same steps go into a login callback and the login screen is started.
 */
package com.miretra.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.facebook.login.LoginManager;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.InviteActivity;
import com.miretra.activities.PublicProfileActivity;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.models.User;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.HTTPRequester;
import com.miretra.sync.MiretraJsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FollowFacebookFriendsListAdapter extends BaseAdapter {

	protected ArrayList<User> users;
	protected Activity activity;

	public FollowFacebookFriendsListAdapter(Activity a, ArrayList<User> d){ 
		this.users = d;
		this.activity = a;
	}

	public int getCount() {
		// One extra position is counted for the footer: with 3 users, positions 0 to 2 are users
		// and position 3 is the footer.
		return users.size() + 1;
	}

	public Object getItem(int position) {
		// The footer position has no user, so callers of getItem get null there.
		if(position == getCount() - 1)
			return null;
		return users.get(position);
	}

	public long getItemId(int position) {	
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if(position == getCount() - 1) {
			// The footer is inflated fresh on every call and any recycled view is ignored, so the
			// list never tries to reuse a user row for it.
			convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.follow_facebook_friends_user_footer_layout, parent, false);    

			convertView.findViewById(R.id.facebook_friends_invite_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {			
					Intent follow = new Intent(activity, InviteActivity.class);
					follow.putExtra("command", 1);
					activity.startActivity(follow);		
				}
			});
			return convertView;
		}

		// Only one view type is declared, so a recycled view may be the footer; it is replaced by a
		// fresh user row.
		if (convertView == null || convertView.findViewById(R.id.facebook_friends_invite_button) != null)
			convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.follow_facebook_friends_user_layout, parent, false);

		// This lookup cannot go out of range because the footer position has already returned
		// above.
		final User currentUser = users.get(position); 
		if(currentUser.getPhotoUrl() != null) {
			ImageView users = convertView.findViewById(R.id.facebook_friends_row_image);
			if(users != null) {
				Glide.with(activity).load(currentUser.getPhotoUrl()).placeholder(R.drawable.user_default_avatar).into(users);
			}
		}

		final TextView title = convertView.findViewById(R.id.facebook_friends_row_name);
		if(title != null)
			title.setText(currentUser.getName());
		else
			Log.e(FollowFacebookFriendsListAdapter.class.getName(), "Error: textView facebook_friends_row_name nulo");


		final Button button = convertView.findViewById(R.id.facebook_friends_row_button);  
		if(button != null) {	

			// The style is set on every bind because a recycled row still shows the previous
			// user's follow state.
			setButtonStyle(button, currentUser.amIFollowing());

			button.setOnClickListener(new Button.OnClickListener() {  
				public void onClick(View v) {  

					// The callback runs after login finishes and does the same toggle as the
					// logged-in branch. It then finishes the Activity it receives as its context.
					OnLoginCompletedCallback sender = new OnLoginCompletedCallback() {
						public void call(Context context) {							
							currentUser.setFollowing(!currentUser.amIFollowing());
							follow(currentUser, currentUser.amIFollowing());	
							setButtonStyle(button, currentUser.amIFollowing());										
							notifyDataSetChanged();
							((Activity)context).finish();
						}
					};

					// This branch only stores the callback and starts the login screen; the follow
					// state does not change until the callback runs.
					if(!((BaseApplication) activity.getApplication()).getLoginManager().isUserLogged()) { 
						((BaseApplication) activity.getApplication()).getLoginManager().setOnLoginCompletedCallback(sender);
						// This is the Facebook SDK's LoginManager, so any Facebook session is
						// cleared before the app's login screen opens.
						LoginManager.getInstance().logOut();
						activity.startActivity(new Intent(activity, MiretraLoginActivity.class));
					} else {  
						// The state is flipped before follow() is called, so the request uses the
						// new value. The UI changes before the server replies, and an error
						// flips the state back.
						currentUser.setFollowing(!currentUser.amIFollowing());
						follow(currentUser, currentUser.amIFollowing());		
						setButtonStyle(button, currentUser.amIFollowing());
						notifyDataSetChanged();
					}


					}  
				});  
		}


		View.OnClickListener clickToUserProfile = new View.OnClickListener() {    
			@Override  
			public void onClick(View v) {		
				Intent profile = new Intent(activity, PublicProfileActivity.class);
				profile.putExtra("user_id", currentUser.getUserID());

				activity.startActivity(profile);
			}  
		};    

		try {				
			// Any NullPointerException from a missing view id is caught here, so the row is still
			// returned without the profile click.
			convertView.findViewById(R.id.facebook_friends_row_user_layout).setOnClickListener(clickToUserProfile);
			convertView.findViewById(R.id.facebook_friends_row_image).setOnClickListener(clickToUserProfile);
		} catch(NullPointerException e) { e.printStackTrace(); }
		return convertView;
	}


	protected void setButtonStyle(Button button, boolean amIFollowing) {
		// A followed user gets light gray, and anyone else gets the Facebook blue; the button text
		// is chosen from two strings by the same flag.
		button.setText(amIFollowing ? activity.getResources().getString(R.string.MSMRNW) : activity.getResources().getString(R.string.MY7LY7));
		button.setBackgroundColor(activity.getResources().getColor(amIFollowing ? R.color.light_gray : R.color.com_facebook_blue));   
	}


	/**
	 * A true value POSTs to the follow URL with params appended by loadParams and also sent as the
	 * JSON body. A false value sends DELETE to the unfollow URL with a "_method" of DELETE in the
	 * body. On success, the login manager refetches and saves the current user.
	 */
	protected void follow(final User toFollow, final boolean follow) {        
		Map<String, String> params = new HashMap<String, String>();		
		if(!follow)
			params.put("_method", "DELETE"); 

		MiretraJsonObjectRequest objRequest;
		if(follow)	{        
			objRequest = new MiretraJsonObjectRequest(Request.Method.POST, ApiUrls.INSTANCE.loadParams(ApiUrls.INSTANCE.getFollowUrl(toFollow.getUserID()), params), new JSONObject(params), 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							((BaseApplication) activity.getApplication()).getLoginManager().getUserAndSave();
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d("USERID", "Error: " + error.getMessage());
							// This undoes the flip made before the call. For example, if a user is
							// not followed, a tap sets the flag to true and calls follow(true),
							// and a failure sets it back to false.
							toFollow.setFollowing(!follow);
							notifyDataSetChanged();
						}		
					});

		} else {       
			objRequest = new MiretraJsonObjectRequest(Request.Method.DELETE, ApiUrls.INSTANCE.getUnfollowUrl(toFollow.getUserID()), new JSONObject(params), 
					new Response.Listener<JSONObject>() {			
						@Override
						public void onResponse(JSONObject response) {
							((BaseApplication) activity.getApplication()).getLoginManager().getUserAndSave();				
						}
					}, new Response.ErrorListener() {		
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d("USERID", "Error: " + error.getMessage());
							toFollow.setFollowing(!follow);
							notifyDataSetChanged();
						}
					});		
		}
		// The request runs asynchronously, so the button already shows the new state before any
		// response arrives.
		HTTPRequester.INSTANCE.addToRequestQueue(objRequest);
	}
}
