package com.evrevo.yell.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.DataListAdapter;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;

/**
 * Базовый класс для всех фрагментов с {@link ListView}.
 * @param <D> Тип объекта данных.
 * @param <I> Тип отдельной записи.
 */
public abstract class BaseListFragment<D, I> extends BaseFragment {
  /**
   * Список для отображения.
   */
  private ListView listView;

  /**
   * Callers treat null as "no adapter yet", for example before onActivityCreated or after
   * onDestroyView.
   */
  private DataListAdapter<I, D> getListAdapter() {
    return (DataListAdapter<I, D>) YellViewHelper.getUnwrappedAdapter(listView);
  }

  /**
   * Создаёт адаптер моделей данных.
   * @return Новый адаптер.
   */
  protected abstract DataListAdapter<I, D> createAdapter();

  /**
   * @return True, если имеет смысл добавить в список элемент-заглушку вверх.
   */
  protected boolean shouldAddHeader() {
    return canNavigateBack();
  }

  /**
   * @return True, если имеет смысл добавить в список элемент-заглушку вниз.
   */
  protected boolean shouldAddFooter() {
    return showsAddButton();
  }

  /**
   * @return True, если список пустой.
   */
  protected boolean isListEmpty() {
    DataListAdapter<I, D> adapter = getListAdapter();
    // Without an adapter the list counts as empty, so callers such as onResume will try to load
    // data.
    return adapter == null || adapter.isEmpty();
  }

  /**
   * @return Список для отображения.
   */
  protected final ListView getListView() {
    return listView;
  }

  /**
   * Передаёт полученный объект модели адаптеру списка.
   * @param data Полученная модель.
   */
  protected final void addItem(D data) {
    DataListAdapter<I, D> adapter = getListAdapter();

    if (adapter != null) {
      adapter.setData(data);

      // Data is always stored, but the list is notified only while the fragment is added and
      // resumed.
      if (isAdded() && isResumed()) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * @return Данные адаптера списка или null, если адаптер не создан.
   */
  protected final D getSelectedItem() {
    DataListAdapter<I, D> adapter = getListAdapter();
    return adapter == null ? null : adapter.getData();
  }

  /**
   * Уведомляет адаптер об изменении данных.
   */
  protected final void refreshList() {
    DataListAdapter<I, D> adapter = getListAdapter();

    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  protected void onViewReady(View view) {
    super.onViewReady(view);
    listView = (ListView) view.findViewById(R.id.ru_yell_list_view);

    // The header is added before setAdapter in onActivityCreated. Older platform ListView versions
    // reject header views added after an adapter.
    if (shouldAddHeader()) {
      View header = CommonUtils.inflateLayoutInto(view.getContext(), R.layout.ru_yell_bar_placeholder, listView);
      // false makes the placeholder unselectable, so clicks on it do not reach item handling as
      // data rows.
      listView.addHeaderView(header, null, false);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The footer also goes in before setAdapter, for the same reason as the header.
    if (shouldAddFooter()) {
      View footer = CommonUtils.inflateLayoutInto(getMainActivity(), R.layout.ru_yell_bar_placeholder, listView);
      listView.addFooterView(footer, null, false);
    }
    listView.setAdapter(createAdapter());
  }

  @Override
  public void onDestroyView() {
    if (listView != null) {
      // Detaching the adapter lets it be released together with the destroyed view.
      listView.setAdapter(null);
    }
    super.onDestroyView();
  }
}
