/*
 * Holds the recognition settings: the server address, the number of tracking passes and the
 * minimum LLAH and ORB scores. The constructor fills them from app resources. get and set copy
 * them between the fields and four EditText views of a given activity. save and load store the
 * whole object in a file using Java serialization.
 */
package jp.co.elbelia.sanseidoapp.llah.opu.imlab.oguma.llahdemo;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.EditText;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import jp.co.elbelia.sanseidoapp.R;

public class TechnicalSetting implements Serializable  {
    // リソースデフォルト値を利用してインスタンスを作成
    public TechnicalSetting(Resources r) {
        this.Address = r.getString(R.string.Address);
        this.Smooth = r.getInteger(R.integer.Smooth);
        this.ScoreMinLLAH = r.getInteger(R.integer.ScoreMinLLAH);
        this.ScoreMinORB = r.getInteger(R.integer.ScoreMinORB);
    }

    // サーバーアドレス
    public String Address;

    // 追跡処理回数
    public int Smooth;

    // LLAH認識スコアしきい値
    public int ScoreMinLLAH;

    // ORB認識スコアしきい値
    public int ScoreMinORB;

    /**
     * Fields are assigned one by one, so a parse error stops partway. For example, if the Smooth
     * text is "abc", Address is updated while Smooth and both thresholds keep their old values.
     * The error is printed and not rethrown.
     */
    public void get(Activity act) {

    	try
    	{
        // 入力項目から設定値を読み込む
        this.Address = ((EditText)act.findViewById(R.id.editTextAddress)).getText().toString();
        this.Smooth = Integer.parseInt(((EditText)act.findViewById(R.id.editTextSmooth)).getText().toString());
        this.ScoreMinLLAH = Integer.parseInt(((EditText)act.findViewById(R.id.editTextScoreMinLLAH)).getText().toString());
        this.ScoreMinORB = Integer.parseInt(((EditText)act.findViewById(R.id.editTextScoreMinORB)).getText().toString());
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * The activity must contain all four EditText views.
     */
    public void set(Activity act) {

        ((EditText)act.findViewById(R.id.editTextAddress)).setText(this.Address);
        ((EditText)act.findViewById(R.id.editTextSmooth)).setText(String.valueOf(this.Smooth));
        ((EditText)act.findViewById(R.id.editTextScoreMinLLAH)).setText(String.valueOf(this.ScoreMinLLAH));
        ((EditText)act.findViewById(R.id.editTextScoreMinORB)).setText(String.valueOf(this.ScoreMinORB));

    }

    // シリアライズ
    public void save(String path) throws IOException {

        // The stream is closed even if writing fails, and the IOException reaches the caller.
        try (ObjectOutputStream objectOutputStream =
                new ObjectOutputStream(new FileOutputStream(path))) {
            objectOutputStream.writeObject(this);
        }
    }

    // デシリアライズ
    public static TechnicalSetting load(String path) throws IOException, ClassNotFoundException {

    	TechnicalSetting technicalSetting;

        // A missing or unreadable file throws to the caller, which keeps whatever settings it
        // already had.
        try (ObjectInputStream objectInputStream =
                new ObjectInputStream(new FileInputStream(path))) {
        	technicalSetting = (TechnicalSetting) objectInputStream.readObject();
        }

        return technicalSetting;
    }
}
