/*
 * Starts SplashActivity on any broadcast this receiver gets, without the opening animation.
 */
package net.lanbeno.waiting.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, final Intent intent) {

    Log.d("*****BootReceiver", "onReceive");

    final Intent activityIntent = new Intent(context, SplashActivity.class);
    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    // NEW_TASK is required here because the start comes from a receiver's context rather than an
    // activity.
    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(activityIntent);
  }
}
