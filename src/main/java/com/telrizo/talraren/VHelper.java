/*
 * Builds and shows a cancelable AlertDialog from an optional title, message and button texts. A
 * null context does nothing, and a null title or message becomes empty text.
 */
package com.telrizo.talraren;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class VHelper {

    public static void message(Context context,
                               String title,
                               String message,
                               String posText,
                               String negText,
                               DialogInterface.OnClickListener listener) {
        if (context == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage((message == null ? "" : message));
        builder.setTitle((title == null ? "" : title));
        // A button appears only when its text is non-null. Both buttons share one listener, so
        // callers tell them apart by its which argument. Without a listener the positive button
        // just dismisses.
        if (posText != null)
            builder.setPositiveButton(posText,  (listener == null ? (dialogInterface, i) -> {
                dialogInterface.dismiss();
            } : listener));
        if (negText != null)
            builder.setNegativeButton(negText,  listener);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
