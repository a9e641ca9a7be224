// Stand-in for the support library's AlertDialog: the platform AlertDialog, and a Builder whose
// calls hand on to the platform Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Here the dialog and its Builder extend the platform classes, unlike the support library, where
 * AlertDialog extends AppCompatDialog and Builder is a class of its own.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(final Context context) {
        super(context);
    }

    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(final Context context) {
            super(context);
        }

        @Override
        public Builder setTitle(final int titleId) {
            super.setTitle(titleId);
            return this;
        }

        @Override
        public Builder setView(final View view) {
            super.setView(view);
            return this;
        }

        @Override
        public Builder setMessage(final CharSequence message) {
            super.setMessage(message);
            return this;
        }

        @Override
        public Builder setPositiveButton(final int textId, final DialogInterface.OnClickListener listener) {
            super.setPositiveButton(textId, listener);
            return this;
        }

        @Override
        public Builder setNegativeButton(final int textId, final DialogInterface.OnClickListener listener) {
            super.setNegativeButton(textId, listener);
            return this;
        }

        @Override
        public Builder setOnCancelListener(final DialogInterface.OnCancelListener listener) {
            super.setOnCancelListener(listener);
            return this;
        }
    }
}
