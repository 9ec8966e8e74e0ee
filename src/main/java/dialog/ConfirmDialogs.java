/*
 * Shows an AlertDialog with a title, a message and two buttons. Each button is routed to its
 * handler, which receives the shown dialog, and any dismissal is routed to the dismiss handler.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A two-button question.
 */
public final class ConfirmDialogs {

    private ConfirmDialogs() {
    }

    public interface PositiveHandler {
        void onClick(AlertDialog dialog);
    }

    public interface NegativeHandler {
        void onClick(AlertDialog dialog);
    }

    public interface DismissHandler {
        void onDismiss();
    }

    public static AlertDialog show(Activity activity, boolean cancelable, String title, String message,
                                   String positiveText, String negativeText,
                                   PositiveHandler positive, NegativeHandler negative, DismissHandler dismiss) {
        // A one-slot array lets the button lambdas reach the dialog that show() returns
        // afterwards. A plain local could not be assigned once captured.
        final AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = new AlertDialog.Builder(activity)
                .setCancelable(cancelable)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, (d, which) -> positive.onClick(dialog[0]))
                .setNegativeButton(negativeText, (d, which) -> negative.onClick(dialog[0]))
                .setOnDismissListener(d -> dismiss.onDismiss())
                .show();
        return dialog[0];
    }
}
