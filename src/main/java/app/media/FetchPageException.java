package app.media;

/**
 * A parse failure the page shows as is: code is the machine category, the message is
 * user-facing, and detail is the diagnostic.
 */
public final class FetchPageException extends Exception {
    public final String code;
    public final String detail;

    public FetchPageException(String code, String message, String detail) {
        super(message);
        this.code = code;
        this.detail = detail;
    }

    /**
     * For a share page that could not be fetched; only the cause's class name reaches the detail.
     */
    public static FetchPageException fetchError(String platformName, Exception cause) {
        return new FetchPageException(
                "FETCH_PAGE_ERROR",
                platformName + "分享页请求失败",
                "fetch:" + platformName + ":" + cause.getClass().getSimpleName()
        );
    }
}
