/*
 * Dialog button listener that dismisses its dialog whichever button is pressed, and holds the
 * MenuViewActivity it was created for.
 */
package com.dratavel.edu;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

class DismissClickListener implements DialogInterface.OnClickListener {
    DismissClickListener(@NonNull final MenuViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    @NonNull
    final MenuViewActivity activity;
}
