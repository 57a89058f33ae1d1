/*
 * Company id and name shared by result Tags in this package.
 */
package com.evrevo.yell.model;

import com.evrevo.common.i.Tag;

abstract class CompanyBase implements Tag {

    public long companyId;
    public String companyName;
}
