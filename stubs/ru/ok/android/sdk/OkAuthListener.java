// Stand-in for the Odnoklassniki SDK (ru.ok.android.sdk.OkAuthListener).
package ru.ok.android.sdk;

public interface OkAuthListener extends OkListener {

    void onCancel(String error);
}
