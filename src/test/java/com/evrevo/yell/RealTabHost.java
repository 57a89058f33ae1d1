package com.evrevo.yell;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Part of the host: Robolectric's own TabHost shadow stacks the tab labels and never builds tab content.
 * These two empty shadows, given in {@code @Config(shadows = ...)}, take its place, so the framework's
 * real TabHost (tab widget, content factory, current view) runs as on a device.
 */
public final class RealTabHost {

	private RealTabHost() {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
