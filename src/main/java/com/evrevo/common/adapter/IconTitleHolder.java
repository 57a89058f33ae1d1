/*
 * Holds the icon and title views of a simple row and sets both together; an icon id of 0 clears
 * the image so a reused row shows no stale icon.
 */
package com.evrevo.common.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.yell.R;

public class IconTitleHolder {
	private final ImageView iconView;
	private final TextView titleView;

	public IconTitleHolder(View parent) {
		iconView = (ImageView) parent.findViewById(R.id.ru_yell_item_icon_view);
		titleView = (TextView) parent.findViewById(R.id.ru_yell_item_title_view);
	}

	public void setIconAndTitle(CharSequence title, int icon) {
		CommonUtils.setText(titleView, title);
		if (iconView != null) {
			if (icon != 0) {
				iconView.setImageResource(icon);
			}
			else {
				iconView.setImageDrawable(null);
			}
		}
	}
}
