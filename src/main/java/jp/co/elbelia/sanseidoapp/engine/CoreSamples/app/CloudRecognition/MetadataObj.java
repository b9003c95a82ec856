/*
 * Holds one recognition target's metadata. MetadataParser fills it field by field, and
 * ARCameraViewModel reads it to choose and set up a display pattern. The coordinates are floats
 * that stay 0 when the JSON omits them, and the string and nested fields come from required JSON
 * keys.
 */
package jp.co.elbelia.sanseidoapp.engine.CoreSamples.app.CloudRecognition;

/**
 * Java <--> JSON 変換 ModelObject
 */
public class MetadataObj {

	// JSONから変換された変数のメンバー
	private String name;
	/**
	 * One of the letters a to e; any other value makes ARCameraViewModel log the target and ignore
	 * it.
	 */
	private String pattern;
	//
	private String playIconFilename;
	/**
	 * The play icon offsets are copied into ARCameraViewModel's play button position adjustment
	 * array on each accepted recognition.
	 */
	private float playIconCoordinateX;
	private float playIconCoordinateY;
	private float playIconCoordinateZ;
	//
	private String closeIconFilename;
	private float closeIconCoordinateX;
	private float closeIconCoordinateY;
	private float closeIconCoordinateZ;
	//
	private String displayImageFilename;
	/**
	 * The display image offsets feed the main image position adjustment. The file name, resolved
	 * under the contents directory, is the pattern B texture or the pattern C and D overlay image.
	 */
	private float displayImageCoordinateX;
	private float displayImageCoordinateY;
	private float displayImageCoordinateZ;
	//
	private String mp3Filename;
	/**
	 * Read only for pattern E; when it is empty, an E target changes nothing.
	 */
	private String url;
	// パターンD固有のデータ
	private PatternDData patternDData;

	// getter and setter
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getPlayIconFilename() {
		return playIconFilename;
	}

	public void setPlayIconFilename(String playIconFilename) {
		this.playIconFilename = playIconFilename;
	}

	public float getPlayIconCoordinateX() {
		return playIconCoordinateX;
	}

	public void setPlayIconCoordinateX(float playIconCoordinateX) {
		this.playIconCoordinateX = playIconCoordinateX;
	}

	public float getPlayIconCoordinateY() {
		return playIconCoordinateY;
	}

	public void setPlayIconCoordinateY(float playIconCoordinateY) {
		this.playIconCoordinateY = playIconCoordinateY;
	}

	public float getPlayIconCoordinateZ() {
		return playIconCoordinateZ;
	}

	public void setPlayIconCoordinateZ(float playIconCoordinateZ) {
		this.playIconCoordinateZ = playIconCoordinateZ;
	}

	public String getCloseIconFilename() {
		return closeIconFilename;
	}

	public void setCloseIconFilename(String closeIconFilename) {
		this.closeIconFilename = closeIconFilename;
	}

	public float getCloseIconCoordinateX() {
		return closeIconCoordinateX;
	}

	public void setCloseIconCoordinateX(float closeIconCoordinateX) {
		this.closeIconCoordinateX = closeIconCoordinateX;
	}

	public float getCloseIconCoordinateY() {
		return closeIconCoordinateY;
	}

	public void setCloseIconCoordinateY(float closeIconCoordinateY) {
		this.closeIconCoordinateY = closeIconCoordinateY;
	}

	public float getCloseIconCoordinateZ() {
		return closeIconCoordinateZ;
	}

	public void setCloseIconCoordinateZ(float closeIconCoordinateZ) {
		this.closeIconCoordinateZ = closeIconCoordinateZ;
	}

	public String getDisplayImageFilename() {
		return displayImageFilename;
	}

	public void setDisplayImageFilename(String displayImageFilename) {
		this.displayImageFilename = displayImageFilename;
	}

	public float getDisplayImageCoordinateX() {
		return displayImageCoordinateX;
	}

	public void setDisplayImageCoordinateX(float displayImageCoordinateX) {
		this.displayImageCoordinateX = displayImageCoordinateX;
	}

	public float getDisplayImageCoordinateY() {
		return displayImageCoordinateY;
	}

	public void setDisplayImageCoordinateY(float displayImageCoordinateY) {
		this.displayImageCoordinateY = displayImageCoordinateY;
	}

	public float getDisplayImageCoordinateZ() {
		return displayImageCoordinateZ;
	}

	public void setDisplayImageCoordinateZ(float displayImageCoordinateZ) {
		this.displayImageCoordinateZ = displayImageCoordinateZ;
	}

	public String getMp3Filename() {
		return mp3Filename;
	}

	public void setMp3Filename(String mp3Filename) {
		this.mp3Filename = mp3Filename;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Read only for pattern D, as the source of per-button touch sounds.
	 */
	public PatternDData getPatternDData() {
		return patternDData;
	}

	public void setPatternDData(PatternDData patternDData) {
		this.patternDData = patternDData;
	}
}
