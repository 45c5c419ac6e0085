/*
 * Contract for receiving a request code paired with an integer result code.
 */
package com.dratavel.lib.restapi;

public interface Callback {
    void onRestapiResult(int requestCode, int resultCode);
}
