// Stand-in for the AIDE IDE's debug log reader (adrt.ADRTLogCatReader), which hands the
// app's log to the IDE. The IDE is a host program that is not here, so this does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
	public static void onContext(Context context, String idePackage) {
	}
}
