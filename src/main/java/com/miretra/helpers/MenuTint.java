package com.miretra.helpers;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Tints the icons of a menu's items: MenuTint.on(menu).setMenuItemIconColor(color).apply(activity).
 */
public class MenuTint {

    private final Menu menu;
    private Integer menuItemIconColor;

    private MenuTint(Menu menu) {
        this.menu = menu;
    }

    public static MenuTint on(Menu menu) {
        return new MenuTint(menu);
    }

    public MenuTint setMenuItemIconColor(int color) {
        this.menuItemIconColor = color;
        return this;
    }

    /**
     * Tints every item that has an icon, sub-menus included. Each icon is mutated first so the
     * same drawable elsewhere in the activity keeps its colour.
     *
     * @param activity the activity the menu belongs to
     */
    public void apply(Activity activity) {
        if (menuItemIconColor == null) {
            return;
        }
        tint(menu);
    }

    private void tint(Menu menuToTint) {
        for (int i = 0; i < menuToTint.size(); i++) {
            MenuItem item = menuToTint.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = icon.mutate();
                icon.setColorFilter(menuItemIconColor, PorterDuff.Mode.SRC_ATOP);
                item.setIcon(icon);
            }
            if (item.hasSubMenu()) {
                tint(item.getSubMenu());
            }
        }
    }
}
