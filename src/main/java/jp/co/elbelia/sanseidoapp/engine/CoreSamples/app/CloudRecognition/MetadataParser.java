/*
 * Turns a target's JSON metadata text into a MetadataObj, including the nested pattern D size and
 * button list. String fields and the nested object use required getters that throw on a missing
 * key, while coordinates use optional getters with a fallback of 0.
 */
package jp.co.elbelia.sanseidoapp.engine.CoreSamples.app.CloudRecognition;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataParser {

    /**
     * Returns null when the text is not a JSON object. If a required key is missing or mistyped,
     * the exception is caught after ret was created, so the fields set up to that point are
     * returned and the rest stay unset.
     */
    static MetadataObj parseMetadata(String metadataStr) {
        MetadataObj ret = null;
        try {
            JSONObject metadata = new JSONObject(metadataStr);
            ret = new MetadataObj();
            ret.setPattern(metadata.getString("pattern"));
            ret.setPlayIconFilename(metadata.getString("play_icon_filename"));
            // optDouble returns the fallback 0 when the key is absent or not numeric, and the
            // double is narrowed to float.
            ret.setPlayIconCoordinateX((float) metadata.optDouble("play_icon_x", 0));
            ret.setPlayIconCoordinateY((float) metadata.optDouble("play_icon_y", 0));
            ret.setPlayIconCoordinateZ((float) metadata.optDouble("play_icon_z", 0));
            ret.setCloseIconFilename(metadata.getString("close_icon_filename"));
            ret.setCloseIconCoordinateX((float) metadata.optDouble("close_icon_x", 0));
            ret.setCloseIconCoordinateY((float) metadata.optDouble("close_icon_y", 0));
            ret.setCloseIconCoordinateZ((float) metadata.optDouble("close_icon_z", 0));
            ret.setDisplayImageFilename(metadata.getString("display_image_filename"));
            ret.setDisplayImageCoordinateX((float) metadata.optDouble("display_image_x", 0));
            ret.setDisplayImageCoordinateY((float) metadata.optDouble("display_image_y", 0));
            ret.setDisplayImageCoordinateZ((float) metadata.optDouble("display_image_z", 0));
            ret.setMp3Filename(metadata.getString("sound_filename"));
            ret.setUrl(metadata.getString("url"));

            // getJSONObject throws JSONException when pattern_d_data is absent, which leaves
            // patternDData unset in the returned object.
            JSONObject patternD = metadata.getJSONObject("pattern_d_data");
            if (patternD != null) {
                ret.setPatternDData(parsePatternDData(patternD));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Every key here is required; a missing one throws up to parseMetadata's catch.
     */
    private static PatternDData parsePatternDData(JSONObject patternDData) throws JSONException {
        PatternDData ret = new PatternDData();

        ret.setDisplayImageWidthPixels(patternDData.getInt("display_image_width_pixels"));
        ret.setDisplayImageHeightPixels(patternDData.getInt("display_image_height_pixels"));

        JSONArray buttons = patternDData.getJSONArray("buttons");
        List<PatternDData.Button> btns = new ArrayList<>();
        ret.setButtons(btns);

        // Buttons keep their array order with pixel bounds, id and sound file name. The list is
        // attached to ret before filling, so an empty array gives an empty list.
        for (int i = 0; i < buttons.length(); ++i) {
            JSONObject buttonSrc = buttons.getJSONObject(i);
            PatternDData.Button btn = new PatternDData.Button();
            btn.setId(buttonSrc.getInt("id"));
            btn.setLeft(buttonSrc.getInt("left"));
            btn.setTop(buttonSrc.getInt("top"));
            btn.setRight(buttonSrc.getInt("right"));
            btn.setBottom(buttonSrc.getInt("bottom"));
            btn.setSoundFileName(buttonSrc.getString("sound_file_name"));
            btns.add(btn);
        }
        return ret;
    }

}
