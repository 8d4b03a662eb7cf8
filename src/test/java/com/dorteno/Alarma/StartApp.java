/*
 * Opens the main screen on a freshly set-up device and prints its state: the static labels
 * MainActivity exposes, then the alarm times shown in each of the twelve hour slots, then the
 * title of any dialog still showing. It asserts nothing; its output is meant for reading.
 */
package com.dorteno.Alarma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start: `mvn test -Dtest=StartApp` opens the main screen and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Device.setUp();
		MainActivity main = Device.startMain().get();
		System.out.println("== Main screen ==");
		System.out.println("alarm:      '" + MainActivity.alarmLabel.getText() + "'");
		System.out.println("snooze:     '" + MainActivity.extraTimeLabel.getText() + "'");
		System.out.println("name:       '" + MainActivity.alarmName.getText() + "'");
		System.out.println("time left:  '" + MainActivity.timeLeft.getText() + "'");
		System.out.println("result:     '" + MainActivity.tResultado.getText() + "'");
		// Index 0 is the 12 o'clock slot, so slots[hour] lines up with the hour printed, and hour
		// 0 prints as 12.
		int[] slots = {R.id.tableLayout12, R.id.tableLayout1, R.id.tableLayout2, R.id.tableLayout3, R.id.tableLayout4, R.id.tableLayout5,
				R.id.tableLayout6, R.id.tableLayout7, R.id.tableLayout8, R.id.tableLayout9, R.id.tableLayout10, R.id.tableLayout11};
		for (int hour = 0; hour < 12; hour++) {
			ViewGroup slot = (ViewGroup) main.findViewById(slots[hour]);
			StringBuilder rows = new StringBuilder();
			for (int i = 0; i < slot.getChildCount(); i++) {
				rows.append(((TextView) slot.getChildAt(i).findViewById(R.id.alarmTime)).getText());
			}
			// Times in one slot run together with no separator, an empty slot prints "-", and %-5s
			// pads the hour label so the columns line up.
			System.out.println(String.format("slot %-5s %s", (hour == 0 ? 12 : hour) + ":", rows.length() == 0 ? "-" : rows));
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog:     " + shadowOf(dialog).getTitle());
		}
	}
}
