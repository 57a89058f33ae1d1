/*
 * Company overlay whose markers use the drawable for the user's own check-ins.
 */
package com.evrevo.yell.map;

import com.evrevo.yell.R;
import com.evrevo.yell.YellActivity;

public class MyCheckinsOverlay extends CompaniesOverlay {
    public MyCheckinsOverlay(YellActivity ctx) {
        super(ctx.getResources().getDrawable(R.drawable.map_checkin_my), ctx);
    }

}
