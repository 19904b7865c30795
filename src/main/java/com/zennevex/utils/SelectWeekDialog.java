package com.zennevex.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.zennevex.ifishtank.R;

/**
 * Week-day picker for alarms. checked[i] is day i with 0 = Sunday ... 6 = Saturday, the same order
 * as bit i of an alarm's WeekMask. OK hands the new selection to the listener; the caller closes
 * the dialog.
 */
public class SelectWeekDialog extends Dialog {

	public interface OnWeekSelectListener {
		void onCheck(SelectWeekDialog dialog, boolean[] checked);
	}

	private static final int[] WEEK_IDS = { R.id.CbWeek0, R.id.CbWeek1, R.id.CbWeek2, R.id.CbWeek3,
			R.id.CbWeek4, R.id.CbWeek5, R.id.CbWeek6 };

	private final boolean[] mChecked;
	private final OnWeekSelectListener mListener;

	public SelectWeekDialog(Context context, boolean[] checked, OnWeekSelectListener listener) {
		super(context);
		mChecked = checked;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("重复");
		setContentView(R.layout.dialog_select_week);
		for (int i = 0; i < WEEK_IDS.length; i++) {
			((CheckBox) findViewById(WEEK_IDS[i])).setChecked(i < mChecked.length && mChecked[i]);
		}
		findViewById(R.id.BtnWeekOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean[] checked = new boolean[WEEK_IDS.length];
				for (int i = 0; i < WEEK_IDS.length; i++) {
					checked[i] = ((CheckBox) findViewById(WEEK_IDS[i])).isChecked();
				}
				if (mListener != null) {
					mListener.onCheck(SelectWeekDialog.this, checked);
				}
			}
		});
	}
}
