package com.evrevo.yell.contract;

import android.os.Bundle;

import com.evrevo.common.i.Tag;
import com.evrevo.yell.fragment.BaseFragment;
import com.evrevo.yell.fragment.SearchFragment;
import com.evrevo.yell.model.company.CompanyInfo;

/**
 * Navigation contract for the hosting screen: it manages the fragment back stack, the search card,
 * the side menu's categories and badge, and hands a closed fragment's result Tag to its target.
 */
public interface ScreenController {
    void hideSearchCard();

    void replaceTopFragment(BaseFragment fragment, boolean clearStack);

    void openFragment(BaseFragment fragment);

    void refreshAddButton(BaseFragment fragment);
    void openAsRoot(BaseFragment fragment);
    void onCategoriesUpdated();

    void openLogin(int requestCode, Bundle targetInfo);
    void closeWithResult(Tag result);

    void applyCompanyAction(CompanyInfo company, int action, boolean fromCompanyFragment);

    void resetSearchContext();
    void openSearch(boolean replaceTop);
    void setMenuBadge(int badgeCount);

    void showResults(SearchFragment searchFragment, Bundle args);

    int getMenuBadge();
}
