package id.pritevio.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's stored files ("<name>.txt" in its private storage), the server's address and the
 * session's end.
 */
public class AppHelper {
    /** The one address of the server: its API and its site pages. */
    public static String BASE_URL = "http://127.0.0.1:8080/";

    /** Gives the stored file's text, or "" when there is none. */
    public static String readFile(Context context, String name) {
        // Any failure, a missing file included, reads as "", which callers take as nothing stored.
        try (FileInputStream input = context.openFileInput(name + ".txt")) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Replaces the file's whole text; a failed write is only printed, so the caller goes on as if
     * it were stored.
     */
    public static void writeFile(Context context, String name, String text) {
        try (FileOutputStream output = context.openFileOutput(name + ".txt", Context.MODE_PRIVATE)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Joins the base address with a path given with or without its leading "/". */
    public static String buildUrl(String path) {
        // Example: "/api/main/login" and "api/main/login" both give BASE_URL + "api/main/login".
        return BASE_URL + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * Hands the address to an app that views it; the calling screen stays as it is.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Drops the stored user and, with clearCache, the cached lists and profile. */
    public static void logout(Context context, boolean clearCache) {
        // deleteFile takes the real file name, so the ".txt" that readFile and writeFile add is
        // written out here.
        context.deleteFile("user.txt");
        if (clearCache) {
            for (String name : new String[] { "produk", "banners", "deposit_payments", "profile" }) {
                context.deleteFile(name + ".txt");
            }
        }
    }
}
