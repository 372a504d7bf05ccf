// Stand-in for versionchecklib's CustomVersionDialogListener (library not served here): the app supplies the update dialog.
package com.allenliu.versionchecklib.v2.callback;

import android.app.Dialog;
import android.content.Context;

import com.allenliu.versionchecklib.v2.builder.UIData;

public interface CustomVersionDialogListener {
    /**
     * The dialog must hold a view with id versionchecklib_version_dialog_commit: it starts the download.
     */
    Dialog getCustomVersionDialog(Context context, UIData versionBundle);
}
