package com.evrevo.yell.contract;

/**
 * View that can show or hide a loading state and display an error message.
 */
public interface LoadingView {
    void showLoading();

    void hideLoading2();

    void showError(String error);
}
