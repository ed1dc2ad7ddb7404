/*
 * Inherits every behavior of ReceiveGiftActivity unchanged, adding no members.
 */
package com.qualavik.mylittlepet.ui.noti;

public class ReceiveGiftActivity2 extends ReceiveGiftActivity {
}
