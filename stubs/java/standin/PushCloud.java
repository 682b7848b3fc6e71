/*
 * Stand-in shared by the vendor push SDK stand-ins (JPush, Baidu, HMS, MiPush), which no registry serves.
 * It issues each vendor's registration id once per install and hands it to the app the way the vendor's
 * service would: a broadcast to the app's package whose action is "<vendor package>.REGISTRATION" with the
 * id in the extra "registration_id". Messages (the NG push cloud's message, JSON text with messageId, moduleId,
 * title and content) are delivered by broadcast too, each vendor in its own form (see the vendor stand-ins'
 * deliverMessage, which plays that vendor's service).
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class PushCloud {
    public static final String EXTRA_ID = "registration_id";

    private PushCloud() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("standin_push", Context.MODE_PRIVATE);
    }

    /** The id this vendor issued to the app, or "" before registering. */
    public static String issuedId(Context context, String vendor) {
        return prefs(context).getString(vendor, "");
    }

    /** Issues (once) and delivers the vendor's registration id; returns it. */
    public static String register(Context context, String vendor, String newId) {
        String id = issuedId(context, vendor);
        if (id.isEmpty()) {
            id = newId;
            prefs(context).edit().putString(vendor, id).commit();
        }
        Intent intent = new Intent(vendor + ".REGISTRATION");
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ID, id);
        context.sendBroadcast(intent);
        return id;
    }

    /** Hands a vendor's broadcast to the app, as the vendor's service does. */
    public static void deliver(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }
}
