/*
 * Records a move between two HomeState values; the new state is required, while the previous one
 * is annotated as possibly null.
 */
package com.miretra.events;

import androidx.annotation.Nullable;

import com.miretra.homestates.HomeState;

public class HomeStateChangedEvent {

    public HomeState newHomeState;
    public HomeState previousHomeState;

    public HomeStateChangedEvent(HomeState newHomeState, @Nullable HomeState previousHomeState) {
        this.newHomeState = newHomeState;
        this.previousHomeState = previousHomeState;
    }

}
