/*
 * Installed as Robolectric's shadow of Activity, it sends four managed-dialog methods back to
 * Activity's own code. Each method calls a reflector for Platform on the real activity, and the
 * @Direct methods there reach the framework implementation without passing through a shadow, so
 * the platform's dialog bookkeeping runs instead of ShadowActivity's.
 */
package com.evretec.bigcat.sounds;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Shadow of Activity that runs managed dialogs as the platform does: onPrepareDialog on every
 * showDialog, and the dialogs saved and restored with the activity. Robolectric's own shadow prepares a
 * dialog only the first time it is shown.
 */
@Implements(Activity.class)
public class PlatformDialogs extends ShadowActivity {
	/**
	 * The activity this shadow belongs to; the reflector calls run against it.
	 */
	@RealObject private Activity real;

	@Implementation protected void showDialog(int id) { reflector(Platform.class, real).showDialog(id); }
	@Implementation protected boolean showDialog(int id, Bundle args) { return reflector(Platform.class, real).showDialog(id, args); }
	@Implementation protected void dismissDialog(int id) { reflector(Platform.class, real).dismissDialog(id); }
	@Implementation protected void removeDialog(int id) { reflector(Platform.class, real).removeDialog(id); }

	@ForType(Activity.class)
	interface Platform {
		@Direct void showDialog(int id);
		@Direct boolean showDialog(int id, Bundle args);
		@Direct void dismissDialog(int id);
		@Direct void removeDialog(int id);
	}
}
