package com.mivorio.dev341420.app698346;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Does for the tests what Android does for the app and Robolectric leaves out: binds the two
 * bound services, runs every service the app starts (one instance per class, kept alive), and
 * serves the remote playlist entries with the stand-in host from stubs/ on port 8790.
 */
final class AndroidHost {
	final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadow = shadowOf(app);
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;
	/** Robolectric lists bind intents among the started ones; they are not run. */
	private final java.util.List<Intent> bindIntents = new java.util.ArrayList<>();
	final AudioService audio = bound(AudioService.class, "com.mivorio.dev341420.app698346.audio.action.START",
		"com.mivorio.dev341420.app698346.audio.action.PLAY");
	final AudioCacheService cache = bound(AudioCacheService.class, (String) null);

	AndroidHost() {
		startStubServer();
		// A device with its shared storage mounted.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// A new process: the cache service's registry of maps starts empty.
		try {
			java.lang.reflect.Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
			maps.setAccessible(true);
			maps.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// The media the player is given: three seconds of audio, ready at once.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
			source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** The stand-in host keeps running for the rest of the test run. */
	static synchronized void startStubServer() {
		try {
			Class.forName("StreamServer").getMethod("main", String[].class).invoke(null, (Object) new String[]{"8790", "stubs/media"});
		} catch (java.lang.reflect.InvocationTargetException e) {
			if (!(e.getCause() instanceof java.net.BindException)) {
				throw new IllegalStateException(e.getCause());
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The service, bound by the intents of these actions that name it. */
	private <T extends Service> T bound(Class<T> type, String... actions) {
		T service = type.cast(controller(type.getName()).get());
		ComponentName component = new ComponentName(app, type);
		for (String action : actions) {
			bindIntents.add(new Intent(action, null, app, type));
			shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), component, new ServiceBinder<>(service));
		}
		return service;
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> controller(String className) {
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, controller);
		}
		return controller;
	}

	/** Runs the services started so far, as Android would. */
	void runStartedServices() {
		for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
			if (bindIntents.stream().anyMatch(intent::filterEquals) && intent.getExtras() == null
				|| "com.mivorio.dev341420.app698346.audio.action.START".equals(intent.getAction())) {
				continue;
			}
			controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Runs started services and the main looper until the condition holds. */
	void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		TestSupport.waitFor(() -> {
			runStartedServices();
			return condition.getAsBoolean();
		});
	}

	void shutdown() {
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
	}
}
