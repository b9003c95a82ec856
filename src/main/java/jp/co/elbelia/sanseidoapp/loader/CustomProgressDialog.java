/*
 * Dialog whose only content is a ProgressBar built in code.
 */
package jp.co.elbelia.sanseidoapp.loader;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * ダウンロード中に表示するプログレスダイアログ
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
    }
}
