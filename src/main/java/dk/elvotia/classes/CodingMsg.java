/*
 * Shortcuts for a debug log under tag "DAV" and a short toast on a given context.
 */
package dk.elvotia.classes;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class CodingMsg {
    public static void l(String msg){
        Log.d("DAV",msg);
    }

    public static void t(Context ctx,String msg){
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }
}
