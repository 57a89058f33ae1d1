package com.evrevo.yell.contract;

import android.os.Bundle;

import com.evrevo.common.i.Tag;
import com.evrevo.yell.fragment.BaseFragment;
import com.evrevo.yell.fragment.SearchFragment;
import com.evrevo.yell.model.company.CompanyInfo;

/**
 * Navigation contract for the hosting screen: it manages the fragment back stack, titles and
 * loading state, and dispatches Tag events.
 */
public interface ScreenController {
    void clearStack();

    void pushFragment(BaseFragment fragment, boolean removeSimilar);

    void openFragment(BaseFragment fragment);

    void replaceFragment(BaseFragment fragment);
    void removeFragment(BaseFragment fragment);
    void popBackStack();

    void openScreen(int screenId, Bundle args);
    void handleEvent(Tag event);

    void applyCompanyAction(CompanyInfo newCompany, int messageId, boolean showProgress);

    void refresh();
    void setLoading(boolean showProgress);
    void setTitle(int titleId);

    void showDialog(SearchFragment dialog, Bundle extras);

    int getStackSize();
}
