/*
 * Builds a windowless emulator for the tests and keeps it in one static field, so every test class
 * in the run shares it. The first call of start makes the phone folder, fills in an emulator
 * context, hands Common the launcher options and, given a class name, starts that MIDlet. Each
 * later call only returns the same Common, whatever class name it is given.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: the emulator without a window, as its Headless launcher sets it up. */
final class Emulator {

	/**
	 * Null until the first start. The class lock on start makes concurrent callers get one
	 * instance.
	 */
	private static Common common;

	/** Sets up the emulator once; with a MIDlet class name, starts that MIDlet. */
	static synchronized Common start(String midlet) {
		if (common == null) {
			// the phone's files: a folder of the build's
			java.io.File phone = new java.io.File("target/phone");
			phone.mkdirs();
			// A phone.root that is already set, for example by a test, is kept.
			if (System.getProperty("phone.root") == null) System.setProperty("phone.root", phone.getAbsolutePath());
			final DisplayComponent display = new NoUiDisplayComponent();
			final InputMethod input = new J2SEInputMethod();
			final FontManager fonts = new J2SEFontManager();
			// One-slot holder. J2SEDeviceDisplay needs the context, and the context must return
			// that display, so the slot is filled after the context exists.
			final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
			EmulatorContext context = new EmulatorContext() {
				public DisplayComponent getDisplayComponent() { return display; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
				public FontManager getDeviceFontManager() { return fonts; }
				// Class.getResourceAsStream resolves relative names against this anonymous class's
				// package, here the default one.
				public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
				public boolean platformRequest(String url) { return false; }
			};
			deviceDisplay[0] = new J2SEDeviceDisplay(context);
			common = new Common(context);
			List params = new ArrayList();
			params.add("--rms");
			params.add("memory");
			params.add("--usesystemclassloader");
			// With no class name, only the emulator is set up and initMIDlet is not called.
			if (midlet != null) params.add(midlet);
			common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
			if (midlet != null) common.initMIDlet(true);
		}
		return common;
	}
}
