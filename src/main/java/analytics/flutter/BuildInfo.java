package analytics.flutter;

/**
 * 构建信息
 */
public final class BuildInfo {

	/**
	 * 是否为调试构建
	 */
	public static final boolean DEBUG = false;

	/**
	 * APP 包名
	 */
	public static final String APPLICATION_ID = "com.galnetra.analytics.flutter";

	/**
	 * 构建类型
	 */
	public static final String BUILD_TYPE = "release";
	/**
	 * 构建变体
	 */
	public static final String FLAVOR = "";
	/**
	 * Holds -1 rather than a positive version code, and VERSION_NAME is empty, so neither
	 * identifies an app version.
	 */
	public static final int VERSION_CODE = -1;
	/**
	 * APP 版本号
	 */
	public static final String VERSION_NAME = "";

	/**
	 * APP 包名
	 * <p>
	 *
	 * @deprecated 使用 {@link #APPLICATION_ID}
	 */
	@Deprecated public static final String LIBRARY_PACKAGE_NAME = "com.galnetra.analytics.flutter";
}
