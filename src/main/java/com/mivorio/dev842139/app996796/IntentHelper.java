/*
 * Builds and starts intents for links: sms links compose a message, other links are viewed, and
 * app links open a listed screen by class name. A start from a context that is not an Activity
 * gets a new task.
 */
package com.mivorio.dev842139.app996796;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

// intents for the web screen's links
public final class IntentHelper {
    private IntentHelper() {
    }

    // sms:/smsto: links compose a message; any other scheme is viewed
    public static Intent createIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    // mivorio://open/<ScreenClassSimpleName> starts that screen if the start screen lists it
    public static boolean openAppUri(Context context, Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Only the host and a single path segment are checked here, not the scheme; with package
        // name a.b, the path /About maps to a.b.About.
        if (!"open".equals(uri.getHost()) || segments.size() != 1) {
            return false;
        }
        String className = context.getPackageName() + "." + segments.get(0);
        List<String> screens = Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes));
        // The start screen's class list acts as an allow-list, so only screens named in it can be
        // opened this way.
        if (!screens.contains(className)) {
            return false;
        }
        try {
            context.startActivity(newTaskIfNeeded(context, new Intent().setClassName(context, className)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // views the URL in another app; throws ActivityNotFoundException when none can
    public static void openUrl(Context context, String url) {
        context.startActivity(newTaskIfNeeded(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }

    private static Intent newTaskIfNeeded(Context context, Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity, such as a service.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
