/*
 * A page of company summaries that also carries the overall result total as a long.
 */
package com.evrevo.yell.model.company;

import com.evrevo.yell.model.PagedList;

public class CompanyGroup extends PagedList<CompanySummary> {

    public long total;

}
