/*
 * Shows Facebook groups for sharing one post. Groups this user already posted to come first, then
 * groups ordered by member count from highest to lowest. The joinedGroups map is shared with the
 * caller and mutated here: a key means the group was joined, and its value means it is selected
 * for sharing. selectedGroupsCount mirrors the true values and is pushed to the hosting
 * ShareInGroupsActivity on each change. Joining asks for Facebook publish permission when needed,
 * sends a share request once per group, and opens the group in the Facebook app or the browser.
 * The context must be both a Shareable and a ShareInGroupsActivity, since it is cast to each.
 */
package com.miretra.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.miretra.R;
import com.miretra.activities.ShareInGroupsActivity;
import com.miretra.analytics.TrackersManager;
import com.miretra.interfaces.Shareable;
import com.miretra.models.FacebookGroup;
import com.miretra.viewholders.FBGroupsViewHolder;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FacebookGroupsAdapter extends RecyclerView.Adapter<FBGroupsViewHolder>
{
	private Context context;
	private List<FacebookGroup> groups;
	/**
	 * A key means joined; its value means selected for sharing. This map is the caller's own
	 * instance, so changes here are visible to the caller.
	 */
	private Map<String, Boolean> joinedGroups;
	/**
	 * Incremented or decremented one step at a time through updateSelectedGroupsCount.
	 */
	private int selectedGroupsCount = 0;
	private long postId; //to track sharing request for the api

	public FacebookGroupsAdapter(final Context context, Map<String, FacebookGroup> groups, final Map<Long, List<String>>
			publishedGroupIdsByPost, Map<String, Boolean> joinedGroups, long postId)
	{
		this.context = context;
		this.groups = new ArrayList<>();
		this.groups.addAll(groups.values());
		this.joinedGroups = joinedGroups;
		this.postId = postId;

		// Consolidate all already published group ids
		final Set<String> publishedgroupsIds = new HashSet<>();
		// Merges the group IDs from every post into one set; which post they came from does not
		// matter for ordering.
		for (List<String> groupIds : publishedGroupIdsByPost.values())
		{
			publishedgroupsIds.addAll(groupIds);
		}

		// Example: published A with 100 members, unpublished B with 5000 and published C with 300
		// sort as C, A, B.
		Collections.sort(this.groups, new Comparator<FacebookGroup>()
		{
			@Override
			public int compare(FacebookGroup firstGroup, FacebookGroup secondGroup)
			{
				boolean firstPublished, secondPublished;
				firstPublished = publishedgroupsIds.contains(firstGroup.getId());
				secondPublished = publishedgroupsIds.contains(secondGroup.getId());

				if (firstPublished)
				{
					if (secondPublished)
					{
						return secondGroup.getMembers().compareTo(firstGroup.getMembers());
					}
					else
					{
						return -1;
					}
				}
				else
				{
					if (secondPublished)
					{
						return 1;
					}
					else
					{
						return secondGroup.getMembers().compareTo(firstGroup.getMembers());
					}
				}
			}
		});

		// Counts groups already selected in joinedGroups; each increment notifies the activity, so
		// the context must already be a ShareInGroupsActivity during construction.
		for (FacebookGroup group : this.groups)
		{
			boolean selected = false;
			if (joinedGroups.containsKey(group.getId()))
			{
				selected = joinedGroups.get(group.getId()).booleanValue();
			}
			if (selected)
			{
				updateSelectedGroupsCount(true);
			}
		}
	}

	@Override
	public FBGroupsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View fbGroupView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fb_group_item_view, parent,
				false);
		return new FBGroupsViewHolder(fbGroupView);
	}

	@Override
	public void onBindViewHolder(FBGroupsViewHolder holder, final int position)
	{
		final FacebookGroup group = groups.get(position);
		// Joined groups show the toggle and the first join button; other groups show only the
		// second join button. Both buttons share one listener.
		boolean isJoined = joinedGroups.containsKey(group.getId());
		if (isJoined)
		{
			holder.getToggle().setVisibility(View.VISIBLE);
			holder.getJoinButton1().setVisibility(View.VISIBLE);
			holder.getJoinButton2().setVisibility(View.GONE);
		}
		else
		{
			holder.getToggle().setVisibility(View.GONE);
			holder.getJoinButton1().setVisibility(View.GONE);
			holder.getJoinButton2().setVisibility(View.VISIBLE);
		}

		holder.getName().setText(group.getName());
		String membersPlusval = context.getString(R.string.MEGZG8);
		String membersVal = "";
		try
		{
			membersVal = NumberFormat.getInstance().format(group.getMembers());
		}
		catch (NumberFormatException ex)
		{
			ex.printStackTrace();
		}
		// The string's ":1" placeholder is replaced with the count formatted for the locale, such
		// as 12345 shown as "12,345" in a US locale. If a NumberFormatException is thrown, an
		// empty count is used.
		membersPlusval = membersPlusval.replace(":1", membersVal);
		holder.getMembers().setText(membersPlusval);

		View.OnClickListener joinListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				// Login is requested when there is no token, when it has expired, or when it lacks
				// publish_actions; otherwise the join goes ahead at once.
				if (accessToken == null || accessToken.isExpired() || !accessToken.getPermissions().contains
						("publish_actions"))
				{
					// Only a successful login goes on to join. Cancel and error do nothing, so the
					// row stays as it was.
					LoginManager.getInstance().registerCallback(((Shareable)
							context).getFacebookCallbackManager(), new FacebookCallback<LoginResult>()
					{
						@Override
						public void onSuccess(LoginResult loginResult)
						{
							joinGroup(group, position);
						}

						@Override
						public void onCancel()
						{

						}

						@Override
						public void onError(FacebookException exception)
						{

						}
					});
					LoginManager.getInstance().logInWithPublishPermissions(((Shareable)
							context).getSharingActivity(), Arrays.asList("publish_actions"));
				}
				else
				{
					joinGroup(group, position);
				}
			}
		};

		holder.getJoinButton1().setOnClickListener(joinListener);
		holder.getJoinButton2().setOnClickListener(joinListener);
		toggleSetup(holder, group);
	}

	private void joinGroup(FacebookGroup group, int position)
	{
		// A share request goes to the API only the first time a group is joined. A group already
		// in the map, even with false, is not sent again.
		if(!joinedGroups.containsKey(group.getId())){
			ShareInGroupsActivity.sendShareRequestToAPI(AccessToken.getCurrentAccessToken().getToken(), group.getId(), postId);
		}

		//joined True since the user entered the group
		boolean wasSelected = Boolean.TRUE.equals(joinedGroups.get(group.getId()));
		// wasSelected was read before this write, so the count only rises when the group goes from
		// unselected or absent to selected.
		joinedGroups.put(group.getId(), true);

		group.setSelected(true); //set selected to true

		if (!wasSelected)
		{
			updateSelectedGroupsCount(true);
		}
		// Opening the group also records a tracking event inside newFacebookIntent.
		context.startActivity(newFacebookIntent(group));
		// Rebinding with the row's original position switches it to the joined layout, with the
		// toggle on.
		notifyItemChanged(position);
	}

	private void toggleSetup(FBGroupsViewHolder holder, final FacebookGroup group)
	{
		final SwitchCompat toggle = holder.getToggle();
		// The old listener is removed before setChecked, so restoring the state of a recycled row
		// does not count as a user change.
		toggle.setOnCheckedChangeListener(null);
		//User toggle reflects if the user is in the group
		boolean isOn = false;
		if (joinedGroups.containsKey(group.getId()))
		{
			isOn = joinedGroups.get(group.getId()).booleanValue();
		}

		toggle.setChecked(isOn);
		group.setSelected(isOn);

		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Only a pressed toggle changes selection, the count and the map.
				if (buttonView.isPressed())
				{
					if (isChecked)
					{
						//user explicitly checks toggle
						group.setSelected(true); //set selected true
						updateSelectedGroupsCount(true);
						joinedGroups.put(group.getId(), true);
					}
					else
					{
						//user explicitly unchecks toggle
						group.setSelected(false);
						updateSelectedGroupsCount(false);
						joinedGroups.put(group.getId(), false);
					}
				}
				else
				{
					// Any other change to the checked state is set back, so the toggle only moves
					// on a user press.
					if (isChecked)
					{
						//toggle cannot be checked unless explicitly pressed
						buttonView.setChecked(false);
					}
					else
					{
						//toggle cannot be unchecked unless explicitly pressed
						buttonView.setChecked(true);
					}
				}
			}
		});
	}

	/**
	 * Each call moves the count by one and reports the new total to the activity.
	 */
	private void updateSelectedGroupsCount(boolean isChecked)
	{
		if (isChecked)
		{
			selectedGroupsCount++;
		}
		else
		{
			selectedGroupsCount--;
		}
		((ShareInGroupsActivity) context).onSelectedCountChanged(selectedGroupsCount);
	}

	@Override
	public int getItemCount()
	{
		return groups.size();
	}

	public Intent newFacebookIntent(FacebookGroup group)
	{
		// Every call logs a "joinGroup" event with the group and post IDs, even before the intent
		// is used.
		HashMap<String, String> trackParams = new HashMap<>();
		trackParams.put("platform", "Android");
		trackParams.put("groupid", group.getId());
		trackParams.put("groupname", group.getName());
		trackParams.put("postid", String.valueOf(postId));

		TrackersManager.INSTANCE.trackEvent("joinGroup", trackParams);
		try
		{
			PackageManager pm = context.getPackageManager();
			// getPackageInfo throws when the Facebook app is not installed, which sends control to
			// the catch block.
			pm.getPackageInfo("com.facebook.katana", 0);
			return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://group/" + group.getId()));
		}
		catch (Exception e)
		{
			// Any exception falls back to the group's web URL.
			return new Intent(Intent.ACTION_VIEW, Uri.parse(group.getUrl()));
		}
	}
}
