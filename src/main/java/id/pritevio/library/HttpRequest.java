package id.pritevio.library;

/**
 * The app's HTTP client: http-request's HttpRequest, whose post gives this type.
 */
public class HttpRequest extends com.github.kevinsawicki.http.HttpRequest {
    public HttpRequest(CharSequence url, String method) {
        super(url, method);
    }

    public static HttpRequest post(CharSequence url) {
        return new HttpRequest(url, METHOD_POST);
    }

    /** Adds a form field whose value is written as text, such as a page number. */
    public HttpRequest formObject(String name, Object value) {
        form(name, value);
        return this;
    }
}
