/*
 * Turns a check-in feed into one CompanyShort per company, with the address field reused as a
 * summary of who checked in there and when. The constructor resolves the you, and and checked-in
 * labels from the target view's context, so targetView must be non-null. getResultFromSource
 * parses the feed through UserCheckinsRequest.getResultFromJson and groups usable check-ins by
 * company id. It then writes the summary line for each group.
 */
package com.evrevo.yell.rest;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.UserCheckin;
import com.evrevo.yell.model.UserCheckinsResult;
import com.evrevo.yell.model.WGS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FeedCheckinsRequest extends RestApiRequest<List<CompanyShort>> {
    private final String youLbl;
    private final String andLbl;
    private final String checkedLbl;

    public FeedCheckinsRequest(ContentViewPopulator<List<CompanyShort>> resolver,
                               ViewGroup targetView,
                               boolean toAppend) {
        super(resolver, targetView, toAppend);
        final Context ctx = targetView.getContext();
        youLbl = ctx.getString(R.string.you);
        andLbl = ctx.getString(R.string.and);
        checkedLbl = ctx.getString(R.string.who_checked);
    }

    @Override
    protected TaskError assertResultInternal(JSONObject json) {
        return RestResultListRequest.assertJson(json);
    }

    @Override
    protected List<CompanyShort> getResultFromSource(final JSONObject source) {
        final UserCheckinsResult result = UserCheckinsRequest.getResultFromJson(source);
        final ArrayList<CompanyShort> agg = new ArrayList<CompanyShort>();

        // A null or empty parse returns an empty list, never null.
        if (result != null && !result.list.isEmpty()) {
            Map<Long, List<UserCheckin>> cMap = new HashMap<Long, List<UserCheckin>>();
            Map<Long, String> cNames = new HashMap<Long, String>();
            Map<Long, WGS> cPoints = new HashMap<Long, WGS>();

            for (UserCheckin checkin : result.list) {
                final CompanyShort cs = checkin.company;
                // A check-in is kept only when its company has a point and an id of at least 1,
                // and it either names a user or is flagged checkedIn. The code treats checkedIn as
                // the viewer's own check-in, labelled with the you string. This guarantees user is
                // non-null wherever a non-own entry is read below.
                if (cs != null && cs.point != null && cs.id >= 1 && (checkin.user != null || cs.checkedIn)) {
                    List<UserCheckin> cList = cMap.get(cs.id);
                    if (cList == null) {
                        cList = new ArrayList<UserCheckin>();
                        cMap.put(cs.id, cList);
                    }

                    cList.add(checkin);
                    // Names and points are stored per id, and the last entry seen for an id wins.
                    cNames.put(cs.id, cs.name);
                    cPoints.put(cs.id, cs.point);
                }
            }

            if (!cMap.isEmpty()) {
                // HashMap iteration leaves unspecified both the order of the returned companies
                // and the order of names within a summary.
                for (Long cid : cMap.keySet()) {
                    final List<UserCheckin> checkinList = cMap.get(cid);
                    if (checkinList != null && !checkinList.isEmpty()) {
                        final CompanyShort cc = new CompanyShort();
                        cc.id = cid;
                        cc.name = cNames.get(cid);
                        cc.point = cPoints.get(cid);

                        // A single check-in shows its owner and date; DateFormat.format reads
                        // added as epoch milliseconds.
                        if (checkinList.size() == 1) {
                            final UserCheckin chk = checkinList.get(0);
                            if (chk.company.checkedIn)
                                cc.address = youLbl + ' ' + DateFormat.format("dd.MM.yy H:mm", chk.added);
                            else
                                cc.address = chk.user.name + ' ' + DateFormat.format("dd.MM.yy H:mm", chk.added);
                        } else {
                            boolean hasMyCheckin = false;
                            long myTime = 0;
                            // Other users are keyed by name, keeping each name's latest time, so
                            // two users sharing a name merge into one entry.
                            final Map<String, Long> others = new HashMap<String, Long>();
                            for (UserCheckin uc : checkinList) {
                                if (uc.company.checkedIn) {
                                    hasMyCheckin = true;
                                    myTime = Math.max(uc.added, myTime);
                                } else {
                                    final Long aTime = others.get(uc.user.name);
                                    others.put(uc.user.name, aTime == null ? uc.added : Math.max(aTime, uc.added));
                                }
                            }

                            // When no other user is present, the group holds only the viewer's own
                            // check-ins, shown with the latest of their times.
                            if (!others.isEmpty()) {
                                if (others.size() > 1) {
                                    final StringBuilder sb = new StringBuilder();
                                    int i = 0;
                                    for (String uname : others.keySet()) {
                                        // Every name but the last gets a leading comma separator,
                                        // and the last gets a space and the and label. With two or
                                        // more names the first always takes a separator. That
                                        // leading comma is either kept after the you label or cut
                                        // by delete(0, 2).
                                        sb.append(i < others.size() - 1 ? ", " :  (" " + andLbl));
                                        sb.append(uname);
                                        i++;
                                    }

                                    if (hasMyCheckin)
                                        sb.insert(0, youLbl);
                                    else
                                        sb.delete(0, 2);
                                    cc.address = checkedLbl + " " + sb;
                                } else {
                                    // With exactly one other user, either you and that user are
                                    // named without a date, or that user alone is shown with their
                                    // latest time.
                                    final String name = others.keySet().iterator().next();
                                    if (hasMyCheckin)
                                        cc.address = checkedLbl + ' ' + youLbl + ' ' + andLbl + ' ' + name;
                                    else
                                        cc.address = name + ' ' + DateFormat.format("dd.MM.yy H:mm", others.get(name));
                                }
                            } else if (hasMyCheckin)
                                cc.address = youLbl + ' ' + DateFormat.format("dd.MM.yy H:mm", myTime);
                            else continue;
                        }
                        agg.add(cc);
                    }
                }
            }
        }
        return agg;
    }
}
