/*
 * Static helpers that put Robolectric's host into the state an activity expects before the
 * activity is built. mountStorage, installDictionary and allowTabActivities are independent of one
 * another and must run before the activity that relies on them is set up. startTab depends on
 * allowTabActivities having run. endTab and ChildActivityShadow together let a finishing tab reach
 * its TabActivity. idleUntil pumps the main looper for work that background threads post back.
 */
package com.gardenor.textviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.diotek.diodict.d3.service.DioDictService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, which the device's system does by
 * itself: the storage card's state, the dictionary application installed beside the viewer, and
 * the tab host starting its tabs' activities. The start and the tests both use it.
 */
public final class TextViewerHost {
	static final String DICTIONARY_PACKAGE = "com.diotek.diodict.d3";
	static final String DICTIONARY_SERVICE = "com.diotek.diodict.d3.service.DioDictService";

	private TextViewerHost() {
	}

	/** The storage card is mounted. */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The dictionary application is installed with its service, and binding that service hands
	 * over the stand-in's binder.
	 */
	public static void installDictionary() {
		Application context = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = DICTIONARY_PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = DICTIONARY_PACKAGE;
		ServiceInfo service = new ServiceInfo();
		service.name = DICTIONARY_SERVICE;
		service.packageName = DICTIONARY_PACKAGE;
		// The service shares the package's ApplicationInfo, so both point at the same package
		// name.
		service.applicationInfo = info.applicationInfo;
		info.services = new ServiceInfo[] { service };
		shadowOf(context.getPackageManager()).installPackage(info);
		shadowOf(context.getPackageManager()).setApplicationIcon(DICTIONARY_PACKAGE, new ColorDrawable(0xFF3366FF));
		// The service is created and bound once here; every later bindService to this component
		// receives this same binder, so all clients in a run share one DioDictService.
		IBinder binder = Robolectric.setupService(DioDictService.class).onBind(null);
		shadowOf(context).setComponentNameAndServiceForBindService(
				new ComponentName(DICTIONARY_PACKAGE, DICTIONARY_SERVICE), binder);
	}

	/**
	 * Lets a TabActivity start its tabs' activities through its LocalActivityManager: the SDK
	 * sandbox context flag asks the package manager something the host doesn't answer, so it is
	 * turned off.
	 */
	public static void allowTabActivities() {
		final FeatureFlags real = new FeatureFlagsImpl();
		// Every method except sandboxActivitySdkBasedContext is forwarded to a real
		// FeatureFlagsImpl, so the other flags keep their values; that one method always answers
		// false.
		FeatureFlags flags = (FeatureFlags) Proxy.newProxyInstance(FeatureFlags.class.getClassLoader(),
				new Class<?>[] { FeatureFlags.class }, (proxy, method, args) ->
						method.getName().equals("sandboxActivitySdkBasedContext") ? Boolean.FALSE
								: method.invoke(real, args));
		try {
			// FEATURE_FLAGS is static, hence the null target. A missing or inaccessible field
			// surfaces as IllegalStateException instead of silently leaving the flag on.
			Field field = Flags.class.getDeclaredField("FEATURE_FLAGS");
			field.setAccessible(true);
			field.set(null, flags);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts a tab's activity in the tab host and shows it in the tab content, as TabHost does
	 * on the device. Needs allowTabActivities.
	 */
	public static Activity startTab(TabActivity host, String tag, Class<? extends Activity> tab) {
		// The tag keys the activity in the LocalActivityManager, so getActivity(tag) below returns
		// the same instance. Adding its decor view under tabcontent attaches the tab's views to
		// the host's window.
		Window window = host.getLocalActivityManager().startActivity(tag, new Intent(host, tab));
		((ViewGroup) host.findViewById(android.R.id.tabcontent)).addView(window.getDecorView());
		// Idling runs the work the start and attach posted before the activity is handed back.
		shadowOf(Looper.getMainLooper()).idle();
		return host.getLocalActivityManager().getActivity(tag);
	}

	/** A tab's activity that has finished ends its tab host, as finish() does on the device. */
	public static void endTab(Activity tab) {
		if (tab.isFinishing()) {
			// The host is reached through getParent, which ChildActivityShadow makes return the
			// TabActivity. A tab that is not finishing leaves its host alone.
			tab.getParent().finishFromChild(tab);
		}
	}

	/** Runs the main looper until done answers true: background tasks run on real threads. */
	public static void idleUntil(BooleanSupplier done) {
		// The deadline is ten seconds of wall-clock time. The looper is idled once before the
		// first check so already-posted work counts, and again after each 5 ms sleep so results
		// from background threads get delivered.
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * A tab's activity sees the tab host that Activity.attach gave it as its parent. Named in
	 * robolectric.properties, so that every test and the start use it.
	 */
	@Implements(Activity.class)
	public static class ChildActivityShadow extends ShadowActivity {
		@Implementation
		@Override
		protected Activity getParent() {
			Activity parent = super.getParent();
			// Robolectric's own parent is tried first; when it is null, the mParent field that
			// Activity.attach set is read by reflection.
			return parent != null ? parent
					: (Activity) ReflectionHelpers.getField(realActivity, "mParent");
		}
	}
}
