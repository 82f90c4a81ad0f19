package com.miretra.models;

/**
 * Header item carrying the flags for the editable search buttons and the save search button.
 */
public class DistanceItem extends AlgoliaItem {

    private boolean showEditableSearchButtons;
    private boolean showSaveSearchButton;

    /**
     * Both flags are set only here, because there are no setters.
     */
    public DistanceItem(boolean showEditableSearchButtons, boolean showSaveSearchButton) {
        this.showEditableSearchButtons = showEditableSearchButtons;
        this.showSaveSearchButton = showSaveSearchButton;
    }

    public boolean showEditableSearchButtons() {
        return showEditableSearchButtons;
    }

    public boolean showSaveSearchButton() {
        return showSaveSearchButton;
    }
}
