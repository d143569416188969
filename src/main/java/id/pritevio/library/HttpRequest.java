package id.pritevio.library;

/**
 * The app's HTTP client: http-request's HttpRequest, whose post gives this type.
 */
public class HttpRequest extends com.github.kevinsawicki.http.HttpRequest {
    public HttpRequest(CharSequence url, String method) {
        super(url, method);
    }

    /**
     * Gives this subclass rather than the base type the library's post returns.
     */
    public static HttpRequest post(CharSequence url) {
        return new HttpRequest(url, METHOD_POST);
    }
}
