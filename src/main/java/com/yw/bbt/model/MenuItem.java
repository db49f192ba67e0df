/*
 * A plain public-field holder with no logic; unset fields stay 0 or null.
 */
package com.yw.bbt.model;

import android.view.View;

/**
 * One Home tile: its background icon, its title (0 for a blank padding cell) and what a tap does.
 */
public class MenuItem {
    public int icon;
    public int title;
    public View.OnClickListener listener;
}
