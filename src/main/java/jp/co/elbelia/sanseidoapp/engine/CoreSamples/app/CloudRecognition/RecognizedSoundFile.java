/*
 * Picks which sound file to play for a recognized target: either one fixed file, or, for a button
 * pattern, the file of the button under a touch point. Each instance is built for only one of
 * these modes, and the accessor for the other mode throws IllegalStateException, so callers must
 * match the accessor to the constructor used.
 */
package jp.co.elbelia.sanseidoapp.engine.CoreSamples.app.CloudRecognition;

import java.io.File;

class RecognizedSoundFile {
    private final String contentsDir;
    private final String filePathForSingleSoundPattern;
    private final PatternDData patternDData;

    RecognizedSoundFile(String contentsDir, String soundFileName) {
        this.contentsDir = contentsDir;
        this.filePathForSingleSoundPattern = contentsDir + File.separator + soundFileName;
        this.patternDData = null;
    }

    RecognizedSoundFile(String contentsDir, PatternDData patternDData) {
        this.contentsDir = contentsDir;
        this.filePathForSingleSoundPattern = null;
        this.patternDData = patternDData;
    }

    String getPath() {
        if (this.filePathForSingleSoundPattern == null) {
            throw new IllegalStateException("Cannot called for multiple sound pattern");
        }
        return this.filePathForSingleSoundPattern;
    }

    /**
     * x and y are fractions of the displayed image, so each button's pixel bounds are divided by
     * the image size before comparing. With width 200, left 50 and right 100, the range is 0.25 to
     * 0.5 and x 0.3 hits; edges count as inside.
     */
    String getPathForTouchPoint(float x, float y) {
        if (this.patternDData == null) {
            throw new IllegalStateException("Cannot called for single sound pattern");
        }

        int imageWidth = patternDData.getDisplayImageWidthPixels();
        int imageHeight = patternDData.getDisplayImageHeightPixels();

        // Buttons are checked in list order, so where rectangles overlap the earlier one wins;
        // null means the touch hit no button.
        for (PatternDData.Button b : patternDData.getButtons()) {
            float left = b.getLeft();
            float width = imageWidth;
            float top = b.getTop();
            float height = imageHeight;

            float right = b.getRight() / width;
            float bottom = b.getBottom() / height;
            left = left / width;
            top = top / height;

            if (left <= x && x <= right && top <= y && y <= bottom) {
                return contentsDir + File.separator + b.getSoundFileName();
            }
        }
        return null;
    }
}
