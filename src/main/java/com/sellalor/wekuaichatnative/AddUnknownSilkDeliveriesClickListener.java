/*
 * Holds one unknown-delivery entry with its map entry, key and timestamp, and on each click passes
 * them, plus the clicked view, to confirmUnknownSilkDelivery on the activity. The values are fixed
 * at construction, so every click of the same listener repeats the same confirmation.
 */
package com.sellalor.wekuaichatnative;

import android.view.View;

import java.util.Map;

final public class AddUnknownSilkDeliveriesClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Map.Entry mapEntry;
    public final SilkUnknownDeliveryStore.Entry unknownEntry;
    public final String key;
    public final long timestamp;

    public AddUnknownSilkDeliveriesClickListener(MainActivity activity, Map.Entry mapEntry, SilkUnknownDeliveryStore.Entry unknownEntry, String key, long timestamp) {
        this.activity = activity;
        this.mapEntry = mapEntry;
        this.unknownEntry = unknownEntry;
        this.key = key;
        this.timestamp = timestamp;
    }

    @Override
    public void onClick(View v) {
        activity.confirmUnknownSilkDelivery(mapEntry, unknownEntry, key, timestamp, v);
    }
}
