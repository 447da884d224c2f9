/*
 * Wraps z.b_2 items and z.c_2 submenus in MenuItemWrapper and SubMenuWrapper and caches one
 * wrapper per wrapped object, so repeated calls return the same instance. Other objects pass
 * through unchanged. clear, removeGroup and removeItem drop cached wrappers by group or item id.
 */
package menu.wrapper;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import n.l_2;

abstract class BaseMenuWrapper {
    final Context context;
    private l_2<z.b_2, MenuItem> menuItemCache;
    private l_2<z.c_2, SubMenu> subMenuCache;

    BaseMenuWrapper(Context context) {
        this.context = context;
    }

    final MenuItem wrapMenuItem(MenuItem item) {
        if (item instanceof z.b_2) {
            z.b_2 menuItem = (z.b_2) item;
            // Caches are created on first use, which is why clear and the remove methods return
            // early or do nothing while a cache is null.
            if (menuItemCache == null) {
                menuItemCache = new l_2<>();
            }
            MenuItem result = menuItemCache.get(menuItem);
            if (result == null) {
                result = new MenuItemWrapper(context, menuItem);
                menuItemCache.put(menuItem, result);
            }
            return result;
        } else {
            return item;
        }
    }

    final SubMenu wrapSubMenu(SubMenu subMenu) {
        if (subMenu instanceof z.c_2) {
            z.c_2 supportSubMenu = (z.c_2) subMenu;
            if (subMenuCache == null) {
                subMenuCache = new l_2<>();
            }
            SubMenu wrappedSubMenu = subMenuCache.get(supportSubMenu);
            if (wrappedSubMenu == null) {
                wrappedSubMenu = new SubMenuWrapper(context, supportSubMenu);
                subMenuCache.put(supportSubMenu, wrappedSubMenu);
            }
            return wrappedSubMenu;
        } else {
            return subMenu;
        }
    }

    final void clear() {
        if (menuItemCache != null) {
            menuItemCache.clear();
        }
        if (subMenuCache != null) {
            subMenuCache.clear();
        }
    }

    /**
     * Scans the cached wrappers by index and removes every one whose group id matches.
     */
    final void removeGroup(int groupId) {
        if (menuItemCache == null) {
            return;
        }
        for (int i = 0; i < menuItemCache.size(); ) {
            MenuItem item = menuItemCache.g(i);
            if (item.getGroupId() == groupId) {
                menuItemCache.i(i);
                // continue without incrementing to check the item that's now at position i
            } else {
                i++;
            }
        }
    }

    /**
     * Removes only the first cached wrapper with this id and then stops, so any later duplicates
     * stay cached.
     */
    final void removeItem(int id) {
        if (menuItemCache == null) {
            return;
        }
        for (int i = 0; i < menuItemCache.size(); i++) {
            if (menuItemCache.g(i).getItemId() == id) {
                menuItemCache.i(i);
                return;
            }
        }
    }


}
