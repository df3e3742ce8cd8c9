package com.belrivio.implayer.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lumberjacke.iMPlayer.R;

/** The "exit the app?" dialog the movies and series screens open on a double Back press. */
public class ExitDialogHelper {

    /** Shows the dialog over context; Yes closes every activity of activity's task, Cancel just the dialog. */
    public static void showExitDialog(Context context, Activity activity) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View view = LayoutInflater.from(context).inflate(R.layout.general_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.exit_title);
        ((TextView) view.findViewById(R.id.descTextView)).setText(R.string.exit_message);
        view.findViewById(R.id.cancel).setOnClickListener(v -> dialog.cancel());
        view.findViewById(R.id.yes).setOnClickListener(v -> {
            dialog.cancel();
            activity.finishAffinity();
        });
        dialog.setContentView(view);
        dialog.show();
    }
}
