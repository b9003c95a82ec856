/*
 * Overlay over the camera preview that reads static state from ARView on every draw. It outlines
 * the recognition frame in green or white, and the focus area in yellow or cyan. It also draws a
 * red score bar along the bottom, then schedules its next redraw in 100 ms, so it refreshes about
 * ten times a second for as long as it is drawn.
 */
package jp.co.elbelia.sanseidoapp.llah.opu.imlab.oguma.llahdemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * カメラプレビューに重ねるオーバーレイ: 認識枠、フォーカスエリア、スコアバー
 */
public class OvlView extends View {

    private final Paint paint = new Paint();

    public OvlView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 認識枠: 認識できたら緑、それ以外は白
        paint.setColor(ARView.recogFlag ? Color.GREEN : Color.WHITE);
        canvas.drawRect(ARView.canvas_rect, paint);
        // フォーカスエリア: タップフォーカス中は黄、連続フォーカス中は水色
        paint.setColor(ARView.taped_color ? Color.YELLOW : Color.CYAN);
        canvas.drawRect(ARView.tap_rect, paint);
        // スコアバー
        paint.setColor(Color.RED);
        // The bar starts 20 px from the left and 20 px above the bottom, at 10 px per point: a
        // score of 5 ends at x = 70, and negative scores draw nothing.
        canvas.drawLine(20, getHeight() - 20, 20 + Math.max(ARView.ScoreBar, 0) * 10, getHeight() - 20, paint);
        // 表示中は描き続ける
        postInvalidateDelayed(100);
    }
}
