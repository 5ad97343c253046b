package jp.co.lorrivia.cocol.app.helper;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import jp.co.lorrivia.cocol.app.R;

/**
 * 通信中"クルクル"ダイアログ
 *
 */
public class WaitingFragment extends DialogFragment {
    /**
     * Static, so every instance of this fragment returns the same dialog.
     */
    private static ProgressDialog progressDialog = null;

    /**
     * ダイアログを作成します。
     */
    @Override
    public synchronized Dialog onCreateDialog(Bundle savedInstanceState) {
        // Every fragment keeps the dialog from being cancelled. On reuse, the style and message
        // steps below are skipped. They apply only when the dialog is first built.
        setCancelable(false);
        if (progressDialog != null) {
            return progressDialog;
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        return progressDialog;
    }

    /**
     * ダイアログを取得します。
     */
    @Override
    public Dialog getDialog() {
        return progressDialog;
    }

    @Override
    public void onDestroy() {
        // Clearing here lets the next fragment build a dialog tied to its own activity.
        progressDialog = null;
        super.onDestroy();
    }
}
