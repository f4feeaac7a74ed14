/*
 * Turns a tap on the notification's cancel action into a stopService call for DMQ; the receiver
 * keeps no state of its own.
 */
package saving.vk.kontakto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The "Отменить загрузку" action of DMQ's notification: stopping the service stops its download
 * and drops the queue.
 */
public class NButton extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, DMQ.class));
    }
}
