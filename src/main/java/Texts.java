/**
 * The strings that the ad screens show.
 */
public final class Texts {

	public static final String waitTitle = "Please wait";

	public static final String waitMessage = "Loading ads...";

	/**
	 * Also the screen's first title.
	 */
	public static final String adsTitle = "Sponsored";

	public static final String dismissShort = "Continue";

	public static final String dismissLong = "Continue to the game";

	/**
	 * Set by AppScreen.showError when the ad request fails; OfflineTest compares the ad screen's
	 * title with it.
	 */
	public static final String errorTitle = "No ads";

	public static final String errorMessage = "The ads could not be loaded.";
}
