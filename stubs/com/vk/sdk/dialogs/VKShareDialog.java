// Stand-in for the VK Android SDK (com.vk.sdk.dialogs.VKShareDialog): only its listener type, as the
// stand-in VKShareDialogBuilder shares without a dialog.
package com.vk.sdk.dialogs;

public class VKShareDialog {

    public interface VKShareDialogListener extends VKShareDialogBuilder.VKShareDialogListener {
    }
}
