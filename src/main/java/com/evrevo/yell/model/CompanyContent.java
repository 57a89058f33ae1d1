/*
 * Verifiable user content that is tied to a company summary.
 */
package com.evrevo.yell.model;

import com.evrevo.yell.model.company.CompanySummary;

public abstract class CompanyContent extends Verifiable {

    public CompanySummary company;
}
