/*
 * Finds a group row's name and members texts, two join buttons and a SwitchCompat toggle once in
 * the constructor, and getters return them.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.R;

public class FBGroupsViewHolder extends RecyclerView.ViewHolder {

	private TextView name;
	private TextView members;
	/**
	 * Both join buttons are kept as separate references. This holder sets no visibility on either,
	 * so binding code decides which ones show.
	 */
	private Button joinButton1;
	private Button joinButton2;
	private SwitchCompat toggle;


	public FBGroupsViewHolder(View itemView) {
		super(itemView);
		this.name = (TextView) itemView.findViewById(R.id.group_name);
		this.members = (TextView) itemView.findViewById(R.id.group_members);
		this.joinButton1 = (Button) itemView.findViewById(R.id.group_join_btn_1);
		this.joinButton2 = (Button) itemView.findViewById(R.id.group_join_btn_2);
		// The cast requires the layout to declare the androidx SwitchCompat class under this id.
		this.toggle = (SwitchCompat) itemView.findViewById(R.id.toggle);

	}

	public TextView getName() {
		return name;
	}

	public TextView getMembers() {
		return members;
	}

	public Button getJoinButton1() {
		return joinButton1;
	}

	public Button getJoinButton2() {
		return joinButton2;
	}

	public SwitchCompat getToggle() {
		return toggle;
	}
}
