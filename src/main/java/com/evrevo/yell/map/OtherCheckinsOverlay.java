/*
 * Company overlay whose markers use the drawable for other users' check-ins.
 */
package com.evrevo.yell.map;

import com.evrevo.yell.R;
import com.evrevo.yell.YellActivity;

public class OtherCheckinsOverlay extends CompaniesOverlay {
    public OtherCheckinsOverlay(YellActivity ctx) {
        super(ctx.getResources().getDrawable(R.drawable.map_checkin_others), ctx);
    }

}
