/*
 * Shows a list dialog with two recognition candidates and a Cancel item. Each candidate is shown
 * as the title and page taken from the fragment arguments, and a tap stores the item index in
 * LLAHActivity.SelectID.
 */
package jp.co.elbelia.sanseidoapp.llah.opu.imlab.oguma.llahdemo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.elbelia.sanseidoapp.R;

/*
 複数の認識結果が得られた場合に、ダイアログ表示する
 */
public class ARDialogFragment extends DialogFragment {
    int selected = 0;
    public ARDialogFragment() {
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.MyAlertDialogStyle);
        String itemTitle[] = new String[3];
        // If a key is missing from the arguments, getString returns null, which shows up in the
        // text as "null".
        itemTitle[0]=getArguments().getString("title1")+" "+getArguments().getString("page1")+"ページ";
        itemTitle[1]=getArguments().getString("title2")+" "+getArguments().getString("page2")+"ページ";
        itemTitle[2]="Cancel";
        return builder
                .setTitle("複数の候補が選択")
                .setItems(itemTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is 0 or 1 for a candidate and 2 for Cancel.
                        LLAHActivity.SelectID = which;
                    }
                })
                .show();
    }

}
