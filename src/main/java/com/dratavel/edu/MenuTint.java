package com.dratavel.edu;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * MenuTint
 * Tints the icons of an options menu, e.g. in the nav bar text colour:
 * MenuTint.on(menu).setMenuItemIconColor(colour).setMenuItemIconAlpha(204).apply(this).
 */
public class MenuTint
{
	public static Builder on(Menu pMenu)
	{
		return new Builder(pMenu);
	}

	public static class Builder
	{
		private Menu mMenu;
		/**
		 * Null, not a sentinel, means no colour filter, because every int is a valid colour; -1,
		 * for example, is opaque white.
		 */
		private Integer mColour;
		/**
		 * -1 leaves the icon's alpha unchanged; tint sets the alpha only for 0 or more.
		 */
		private int mAlpha = -1;

		private Builder(Menu pMenu)
		{
			mMenu = pMenu;
		}

		public Builder setMenuItemIconColor(int pColour)
		{
			mColour = pColour;
			return this;
		}

		/**
		 * setMenuItemIconAlpha
		 * 0 (transparent) to 255 (opaque).
		 */
		public Builder setMenuItemIconAlpha(int pAlpha)
		{
			mAlpha = pAlpha;
			return this;
		}

		/**
		 * apply
		 * Tints every item of the menu and of its submenus. The activity is not needed to do it:
		 * it is taken to match the callers.
		 */
		public void apply(Activity pActivity)
		{
			if (mMenu != null)
				tint(mMenu);
		}

		private void tint(Menu pMenu)
		{
			for (int i = 0; i < pMenu.size(); i++)
			{
				MenuItem item = pMenu.getItem(i);
				Drawable icon = item.getIcon();
				if (icon != null)
				{
					// mutate, so the drawable shared with other menus keeps its own colour
					icon = icon.mutate();
					if (mColour != null)
						icon.setColorFilter(new PorterDuffColorFilter(mColour, PorterDuff.Mode.SRC_ATOP));
					if (mAlpha >= 0)
						icon.setAlpha(mAlpha);
					// Set back so the item shows the mutated drawable.
					item.setIcon(icon);
				}
				SubMenu sub = item.getSubMenu();
				if (sub != null)
					tint(sub);
			}
		}
	}
}
