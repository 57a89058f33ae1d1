/*
 * Map overlay of company markers, each kept paired with its company id so a tap can open a dialog
 * with the company's name and address and a button that loads that company's view through the
 * activity. Items are appended one by one and populate() is called after each, so the map library
 * re-reads size() and createItem() over the list.
 */
package com.evrevo.yell.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.evrevo.yell.R;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.CompanyShort;

import java.util.ArrayList;
import java.util.List;

public class CompaniesOverlay extends ItemizedOverlay {
    protected final YellActivity ctx;
    /**
     * Kept in insertion order; the index the map library passes to createItem and onTap is the
     * index into this list.
     */
    private final List<Pair<Long, OverlayItem>> items = new ArrayList<Pair<Long, OverlayItem>>();

    public CompaniesOverlay(Drawable marker, YellActivity ctx) {
        super(boundCenterBottom(marker));
        this.ctx = ctx;
        // Populating the still empty list puts the overlay in a valid state before any item is
        // added.
        populate();
    }

    public CompaniesOverlay(YellActivity ctx) {
        this(ctx.getResources().getDrawable(R.drawable.mark_on_map), ctx);
    }

    @Override
    protected OverlayItem createItem(int i) {
        return items.get(i).second;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    protected boolean onTap(int idx) {
        Pair<Long, OverlayItem> markInfo = items.get(idx);
        ctx.showAlertDialog(createDialogBuilder(markInfo));
        return true;
    }

    public void addItem(CompanyShort c, int itemIdx) {
        Pair<Long, OverlayItem> markInfo = createCompanyItem(c);
        addItem(markInfo);
    }

    /**
     * A null address becomes an empty snippet, so the dialog message is never null.
     */
    public static OverlayItem createOverlayItem(CompanyShort c) {
        return new OverlayItem(c.getPoint(), c.name, c.address == null ? "" : c.address);
    }

    private Pair<Long, OverlayItem> createCompanyItem(CompanyShort c) {
        OverlayItem item = createOverlayItem(c);
        return new Pair<Long, OverlayItem>(c.id, item);
    }

    private void addItem(final Pair<Long, OverlayItem> markInfo) {
        items.add(markInfo);
        populate();
    }

    private AlertDialog.Builder createDialogBuilder(final Pair<Long, OverlayItem> markInfo) {
        // Copied into a final local so the button listener can use it after the tap.
        final long companyId = markInfo.first;
        return new AlertDialog.Builder(ctx)
                    .setTitle(markInfo.second.getTitle())
                    .setMessage(markInfo.second.getSnippet())
                    .setPositiveButton(R.string.close_btn_msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.more_info, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            ctx.loadCompanyView(companyId);
                        }
                    })
            ;
    }

}
