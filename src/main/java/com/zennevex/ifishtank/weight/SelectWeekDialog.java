package com.zennevex.ifishtank.weight;

import android.content.Context;

/**
 * The week-day picker of com.zennevex.utils under the name these screens import; only its
 * listener type differs.
 */
public class SelectWeekDialog extends com.zennevex.utils.SelectWeekDialog {

	public interface OnWeekSelectListener {
		void onCheck(SelectWeekDialog dialog, boolean[] checked);
	}

	public SelectWeekDialog(Context context, boolean[] checked, final OnWeekSelectListener listener) {
		super(context, checked, new com.zennevex.utils.SelectWeekDialog.OnWeekSelectListener() {
			@Override
			public void onCheck(com.zennevex.utils.SelectWeekDialog dialog, boolean[] checked) {
				listener.onCheck((SelectWeekDialog) dialog, checked);
			}
		});
	}
}
