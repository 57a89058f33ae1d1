/*
 * Lists rubrics (categories), either as a standalone screen with a back button or inline inside
 * another layout. setupView copies categoryName and categoryId from the node state onto the header
 * label. With no data, it loads sub-rubrics of that category through RUBRICS_SUB, or rubrics near
 * the user when the id is not positive. populateView fills the list and toggles the empty layout.
 * The reload button re-enters setupView through populateView(null) with the node state kept in the
 * view's history tag. Tapping a rubric pushes either a deeper RUBRICS screen or a LIST of results.
 */
package com.evrevo.yell.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.Rubric;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.adapter.RubricAdapter;

import java.util.List;

public class YellRubricsViewResolver extends BackAwareViewResolver<List<Rubric>>
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    public YellRubricsViewResolver(boolean inline) {
        // Inline mode uses the categories container and rubric_list_view layout and passes -1 as
        // the back-button id; standalone mode uses rubrics_layout, rubrics and backToMain.
        super(inline ? R.id.categories : R.id.rubrics_layout, inline
                ? R.layout.rubric_list_view : R.layout.rubrics,
                inline ? -1 : R.id.backToMain);
    }

    public YellRubricsViewResolver() {
        this(false);
    }

    @Override
    protected void afterBackButtonInitialized(ViewGroup view) {
        // Icons are resolved by rubric id from the two parallel arrays rubric_ids and
        // rubric_icons.
        final RubricAdapter adapter = new RubricAdapter(Util.app(view),
                R.array.rubric_ids, R.array.rubric_icons);

        initializeListView(R.id.rubric_list, view, adapter, this, false);
        view.findViewById(R.id.btn_empty_reload).setOnClickListener(this);
    }

    @Override
    public void setupView(ViewGroup view, Bundle state, List<Rubric> rubrics) {
        final TextView cLbl = (TextView) view.findViewById(R.id.category_name_label);
        // Only layouts that have the category label read the state, so state must be non-null
        // whenever the label exists. The id stored in the tag is what the load below reads.
        if (cLbl != null) {
            final long rubricId = state.getLong("categoryId", 0);
            final String rubricName = state.getString("categoryName");
            cLbl.setText(rubricName);
            cLbl.setTag(rubricId);
        }

        if (rubrics == null) {
            // The empty layout with its reload button stays visible until a result or error
            // arrives.
            toggle(view, R.id.common_empty_layout, true);

            // a positive category id means sub-rubrics of that category are shown
            final Object rTag = cLbl == null ? null : cLbl.getTag();
            // For example, categoryId 15 in the state gives rId 15 and a RUBRICS_SUB call with id
            // "15". A missing label or categoryId gives 0 and the near-by request.
            final long rId = rTag instanceof Long ? (Long) rTag : 0;
            if (rId > 0) {
                final ApiCall call = new ApiCall(ApiMethod.RUBRICS_SUB);
                call.addParam("id", "" + rId);
                YellRestApi.getInstance().loadCategories(call, this, view);
            } else {
                YellRestApi.getInstance().doLoadRubricsForNear(this, view);
            }
            return;
        }
        populateView(rubrics, view, false);
    }

    @Override
    public void populateView(List<Rubric> rubrics, ViewGroup view, boolean ignored) {
        if (rubrics == null) {
            // A null result, for example from the reload button, re-runs setupView with the node
            // state stored under history_node_tag, starting a fresh load. The tag must have been
            // set on the view.
            setupView(view, ((HistoryNode) view.getTag(R.id.history_node_tag)).state, null);
            return;
        }
        populateListView(rubrics, R.id.rubric_list, view, true);
        toggle(view, R.id.common_empty_layout, rubrics.isEmpty());
        toggle(view, R.id.rubric_list, !rubrics.isEmpty());
    }

    @Override
    public void dispatchError(TaskError error, ViewGroup view) {
        // On error the list is hidden and the empty layout is shown, so the reload button stays
        // reachable before the base class handles the error.
        toggle(view, R.id.rubric_list, false);
        toggle(view, R.id.common_empty_layout, true);

        super.dispatchError(error, view);
    }

    @Override
    public void onClick(View view) {
        populateView(null, getContentView(view), false);
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        final Rubric r = (Rubric) av.getItemAtPosition(position);
        // A rubric with no parent is top-level, so it opens a RUBRICS screen of its sub-rubrics; a
        // sub-rubric opens a LIST of results. The state keys match those setupView reads.
        final HistoryNode node = new HistoryNode(r.parentId == null ? HistoryNode.Type.RUBRICS : HistoryNode.Type.LIST);
        node.state.putLong("categoryId", r.id);
        node.state.putString("categoryName", r.name);
        Util.app(av).pushView(node);
    }
}
