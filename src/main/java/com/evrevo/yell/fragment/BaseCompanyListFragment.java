/*
 * Adds company opening to a paged list of company summaries. Once the view is ready, the list's
 * item clicks come back to this fragment. It reads the clicked item through the list's own adapter
 * and opens the company screen for it. Subclasses supply the company adapter, which createAdapter
 * passes on as the list adapter.
 */
package com.evrevo.yell.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.evrevo.common.adapter.CompanyListAdapter;
import com.evrevo.common.adapter.DataListAdapter;
import com.evrevo.yell.model.company.CompanyGroup;
import com.evrevo.yell.model.company.CompanySummary;

/**
 * Базовый класс для списков компаний с открытием экрана с информацией по выбранной.
 * @param <D> тип модели данных.
 */
public abstract class BaseCompanyListFragment<D extends CompanyGroup> extends LoadMoreFragment<D, CompanySummary>
        implements AdapterView.OnItemClickListener {

  protected void openCompany(CompanySummary company) {
    getMainActivity().getUiController().showCompany(company);
  }

  @Override
  protected void onViewReady(View view) {
    super.onViewReady(view);
    getListView().setOnItemClickListener(this);
  }

  protected abstract CompanyListAdapter<D> createItemAdapter();

  @Override
  protected DataListAdapter<CompanySummary, D> createAdapter() {
    return createItemAdapter();
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long lid) {
    // Reading the item from the AdapterView's adapter keeps positions right when header or footer
    // placeholders are added. Those rows carry null data, so the instanceof check skips them.
    Object o = adapterView.getAdapter().getItem(position);
    if (o instanceof CompanySummary) {
      CompanySummary selected = (CompanySummary)o;
      // Only positive ids open a company; a summary with id 0 or below is ignored.
      if (selected.id > 0) {
        openCompany(selected);
      }
    }
  }
}
