/*
 * Declares an empty class with no fields or methods.
 */
package com.dratavel.lib.comms;

public class CommsStatus {
}
