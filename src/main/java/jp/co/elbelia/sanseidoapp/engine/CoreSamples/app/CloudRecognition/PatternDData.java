/*
 * Plain data holder for pattern D: the pixel size of the displayed image, and a list of touch
 * buttons. Each button carries an id, a rectangle in that image's pixels and the name of a sound
 * file to play. The class holds values only, with no checks; a list that was never set reads as
 * null, and nothing checks that left is below right or top below bottom.
 */
package jp.co.elbelia.sanseidoapp.engine.CoreSamples.app.CloudRecognition;

import java.util.List;

/**
 * パターンD: 表示画像のサイズ(ピクセル)と、画像上のタッチボタン
 */
public class PatternDData {

    /**
     * Pixel size of the image that the button rectangles are measured against.
     */
    private int displayImageWidthPixels;
    private int displayImageHeightPixels;
    private List<Button> buttons;

    public int getDisplayImageWidthPixels() { return displayImageWidthPixels; }
    public void setDisplayImageWidthPixels(int width) { displayImageWidthPixels = width; }
    public int getDisplayImageHeightPixels() { return displayImageHeightPixels; }
    public void setDisplayImageHeightPixels(int height) { displayImageHeightPixels = height; }
    public List<Button> getButtons() { return buttons; }
    public void setButtons(List<Button> buttons) { this.buttons = buttons; }

    /**
     * タッチボタン: 表示画像上の位置(ピクセル)と再生する音声ファイル名
     */
    public static class Button {
        private int id;
        /**
         * Left, top, right and bottom edges of the button, in pixels of the display image.
         */
        private int left;
        private int top;
        private int right;
        private int bottom;
        private String soundFileName;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public int getLeft() { return left; }
        public void setLeft(int left) { this.left = left; }
        public int getTop() { return top; }
        public void setTop(int top) { this.top = top; }
        public int getRight() { return right; }
        public void setRight(int right) { this.right = right; }
        public int getBottom() { return bottom; }
        public void setBottom(int bottom) { this.bottom = bottom; }
        public String getSoundFileName() { return soundFileName; }
        public void setSoundFileName(String soundFileName) { this.soundFileName = soundFileName; }
    }
}
