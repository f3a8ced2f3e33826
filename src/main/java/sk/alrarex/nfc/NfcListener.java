/*
 * Callback interface whose implementers receive an Android Intent through onNfcIntent.
 */
package sk.alrarex.nfc;

import android.content.Intent;

public interface NfcListener {
    void onNfcIntent(Intent intent);
}
