/*
 * Subclasses supply the row text, which toString hands to list adapters.
 */
package items;

/**
 * One row of a ui.BaseListActivity.
 */
public abstract class ListItem {
    public abstract String getText();

    @Override
    public String toString() {
        return getText();
    }
}
