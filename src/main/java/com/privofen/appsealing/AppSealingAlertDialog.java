package com.privofen.appsealing;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class AppSealingAlertDialog {

	// Shows the message on the main looper; alertType, reportFile and the last flag
	// do not change this dialog.
	public static void showAlertDialog(final Context context, int alertType, final String message, File reportFile, boolean flag) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}
}
