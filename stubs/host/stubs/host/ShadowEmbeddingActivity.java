// Host stand-in: fills a gap of Robolectric (the app's host here) so embedded child activities work.
package stubs.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stock ShadowActivity ignores the real parent of a child started by LocalActivityManager; this falls back to it for
 * getParent() and finish().
 */
@Implements(Activity.class)
public class ShadowEmbeddingActivity extends ShadowActivity {

	@RealObject
	private Activity realActivity;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}

	/** As Activity.finish does, an embedded child asks its parent to finish; the stock shadow only marks the child. */
	@Implementation
	@Override
	protected void finish() {
		Activity parent = getParent();
		if (parent != null) {
			parent.finishFromChild(realActivity);
		} else {
			super.finish();
		}
	}

	/** Pass-through so an ActivityGroup gets the same shadow. */
	@Implements(android.app.ActivityGroup.class)
	public static class ShadowEmbeddingActivityGroup extends ShadowEmbeddingActivity {
	}

	/** Pass-through so a TabActivity gets the same shadow. */
	@Implements(android.app.TabActivity.class)
	public static class ShadowEmbeddingTabActivity extends ShadowEmbeddingActivity {
	}
}
