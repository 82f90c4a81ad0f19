/*
 * Stand-in for the multilevellistview library's ItemInfo (not served by any registry): where a
 * row sits in the multi-level list, handed to MultiLevelListAdapter.getViewForObject.
 */
package pl.melraro.multilevellistview;

/**
 * Level (0 for top rows), index among the rows of the same parent, and expand state of one row.
 */
public class ItemInfo {

    private final int level;
    private final int idxInLevel;
    private final boolean expandable;
    private boolean expanded;

    ItemInfo(int level, int idxInLevel, boolean expandable) {
        this.level = level;
        this.idxInLevel = idxInLevel;
        this.expandable = expandable;
    }

    public int getLevel() {
        return level;
    }

    public int getIdxInLevel() {
        return idxInLevel;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public boolean isExpanded() {
        return expanded;
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
