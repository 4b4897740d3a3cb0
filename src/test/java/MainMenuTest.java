/*
 * Drives the running main menu only by key presses through GameDriver and checks the outcome by
 * reading MenuScreen's private fields (selectedItem, phase, cursorPos, scrollAmount and others) by
 * reflection through get and field. Every test reaches a known start through menu(), which reuses
 * a menu already on screen, and back(), which closes any open item. It then turns the carousel
 * with turn() or opens an item with open(n). Phase 1 means an item is open and phase 0 means the
 * carousel is showing. Tests that swap shared objects (the music player, the device, a help text)
 * rely on earlier state in the same JVM and put real objects back in finally blocks.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The main menu (MenuScreen): the carousel, Settings, Help and About, driven by keys. Exit has
 * its own class (MenuExitTest) because it ends the MIDlet.
 */
public class MainMenuTest {
	/**
	 * Key codes as the emulator delivers them: negative values for the arrows, fire and the two
	 * soft keys.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@Test
	public void carouselTurnsThroughFiveItemsAndEachOpensAndBacksOut() {
		MenuScreen menu = menu();
		back(menu);
		int[] seen = new int[6];
		for (int i = 0; i < 5; i++) {
			seen[i] = turn(menu, RIGHT);
		}
		// Five right turns go fully round, so seen[4] is the start item. With a start of 2 the
		// expected array is {3, 4, 0, 1, 2, 1}.
		seen[5] = turn(menu, LEFT);
		int start = seen[4];
		assertArrayEquals(new int[] {(start + 1) % 5, (start + 2) % 5, (start + 3) % 5, (start + 4) % 5, start, (start + 4) % 5},
				seen);
		for (int item = 0; item < 5; item++) {
			// turn() returns only once the slide has ended, so each pass compares against a
			// settled item.
			while (get(menu, "selectedItem") != item) {
				turn(menu, RIGHT);
			}
			if (item == 0) {
				continue; // item 0 starts the game (another job)
			}
			GameDriver.press(FIRE);
			assertEquals("item " + item + " opens", 1, get(menu, "phase"));
			GameDriver.press(RIGHT_SOFT);
			assertEquals("item " + item + " closes", 0, get(menu, "phase"));
			assertSame("the menu goes on", menu, menuNow());
		}
	}

	@Test
	public void settingsToggleMusicAndVibrationWhichVibratesOnceWhenSwitchedOn() {
		MenuScreen menu = open(1);
		MusicSpy music = MusicSpy.install();
		assertFalse("the intro was answered with no", GameConfig.soundEnabled);
		assertEquals(0, GameConfig.musicTrack);

		GameDriver.press(FIRE);
		assertTrue(GameConfig.soundEnabled);
		assertEquals(1, Display2.stage.musicState);
		assertEquals("the current track is loaded and played", "load0 play ", music.calls());
		// the left soft key is the other select key in an open item
		GameDriver.press(LEFT_SOFT);
		assertFalse(GameConfig.soundEnabled);
		assertEquals(2, Display2.stage.musicState);
		assertEquals("load0 play stop ", music.calls());

		// The proxy forwards every Device call to the real device and counts calls to vibrate. It
		// rethrows the cause of an InvocationTargetException so the device's own exception
		// surfaces, not the reflection wrapper.
		final Device device = DeviceFactory.getDevice();
		final int[] vibrations = {0};
		DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
				(proxy, method, args) -> {
					if (method.getName().equals("vibrate")) {
						vibrations[0]++;
					}
					try {
						return method.invoke(device, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
		try {
			GameDriver.press(DOWN);
			assertEquals(1, get(menu, "cursorPos"));
			GameDriver.press(FIRE);
			assertTrue(MainMIDlet.vibrationEnabled);
			assertEquals(1, Display2.stage.vibrateState);
			assertEquals("switching vibration on vibrates once", 1, vibrations[0]);
			GameDriver.press(LEFT_SOFT);
			assertFalse(MainMIDlet.vibrationEnabled);
			assertEquals(2, Display2.stage.vibrateState);
			assertEquals("switching it off does not vibrate", 1, vibrations[0]);
		} finally {
			// Restored even when an assertion fails, so later tests in this JVM get the real
			// device.
			DeviceFactory.setDevice(device);
		}
		assertEquals("vibration leaves the music alone", "load0 play stop ", music.calls());
		GameDriver.press(UP);
		assertEquals(0, get(menu, "cursorPos"));
	}

	@Test
	public void helpTopicPagesForwardToItsLastPageAndBack() {
		// The renderer's shared text array is lengthened in place by 60 words so topic 68 spans at
		// least three pages. The finally block restores the entry.
		String[] texts = (String[])field(Display2.textRenderer, "texts");
		String topic = texts[68];
		StringBuffer longTopic = new StringBuffer(topic);
		for (int i = 0; i < 60; i++) {
			longTopic.append(" word").append(i);
		}
		texts[68] = longTopic.toString();
		try {
			MenuScreen menu = open(2);
			assertEquals("the first topic is chosen", 0, get(menu, "choiceIndex"));
			GameDriver.press(FIRE);
			assertTrue(field(menu, "confirmed").equals(Boolean.TRUE));
			GameDriver.sleep(100);
			// Help scrolls in steps of 5, so the page is the step count divided by 5, plus 1. A
			// textWidth of 12 gives 3 pages.
			int pages = get(menu, "textWidth") / 5 + 1;
			assertTrue("the long topic has " + pages + " pages", pages >= 3);
			// The loop presses once past the last page to show that the counter stops. With 3
			// pages the counter reads 2, 3, 3.
			for (int page = 2; page <= pages + 1; page++) {
				GameDriver.press(RIGHT);
				assertEquals("page counter", Math.min(page, pages), get(menu, "scrollAmount") / 5 + 1);
			}
			assertTrue("the last page is drawn to the end", field(menu, "scrollDone").equals(Boolean.TRUE));
			// Counting back, Math.max clamps at the first page: with 3 pages the expected values
			// are 2, 1, 1.
			for (int page = pages - 1; page >= 0; page--) {
				GameDriver.press(LEFT);
				assertEquals("page counter", Math.max(page, 1), get(menu, "scrollAmount") / 5 + 1);
			}
			// leaving a topic on a later page opens it again on its first page
			GameDriver.press(RIGHT);
			GameDriver.press(RIGHT_SOFT);
			assertTrue(field(menu, "confirmed").equals(Boolean.FALSE));
			assertEquals(1, get(menu, "phase"));
			assertEquals(0, get(menu, "scrollAmount"));
			// the three topics: up from the first wraps to the last
			GameDriver.press(UP);
			assertEquals(2, get(menu, "choiceIndex"));
			GameDriver.press(DOWN);
			assertEquals(0, get(menu, "choiceIndex"));
		} finally {
			texts[68] = topic;
		}
	}

	@Test
	public void aboutHasTwoPages() {
		MenuScreen menu = open(3);
		int[] pages = new int[4];
		int[] keys = {RIGHT, RIGHT, LEFT, LEFT};
		for (int i = 0; i < 4; i++) {
			GameDriver.press(keys[i]);
			// About's scrollAmount is the page index itself (0 or 1), not a multiple of 5 as in
			// Help.
			pages[i] = get(menu, "scrollAmount") + 1;
		}
		assertEquals("[2, 2, 1, 1]", Arrays.toString(pages));
		GameDriver.press(RIGHT);
		GameDriver.press(RIGHT_SOFT);
		assertEquals("leaving About on page 2 leaves Help its first page", 0, get(menu, "scrollAmount"));
	}

	/** the main menu, reached from the start the first time */
	private static MenuScreen menu() {
		if (Input.quitHandler == null || Input.state != 1) {
			GameDriver.toMenu();
		}
		GameDriver.waitFor("the menu", () -> menuNow() != null);
		return menuNow();
	}

	private static MenuScreen menuNow() {
		// Reads the private field named menu on the Input instance; it is null until the menu
		// screen exists.
		return (MenuScreen)field(Input.quitHandler, "menu");
	}

	/** closes whatever item is open, back to the carousel */
	private static void back(MenuScreen menu) {
		while (get(menu, "phase") != 0) {
			GameDriver.press(RIGHT_SOFT);
		}
	}

	/** one turn of the carousel; returns the item it lands on */
	private static int turn(MenuScreen menu, int key) {
		int before = get(menu, "selectedItem");
		GameDriver.press(key);
		GameDriver.waitFor("the carousel to turn", () -> get(menu, "selectedItem") != before && get(menu, "slideDirection") == 0);
		return get(menu, "selectedItem");
	}

	/** opens carousel item n */
	private static MenuScreen open(int n) {
		MenuScreen menu = menu();
		back(menu);
		while (get(menu, "selectedItem") != n) {
			turn(menu, RIGHT);
		}
		GameDriver.press(FIRE);
		assertEquals(1, get(menu, "phase"));
		return menu;
	}

	private static int get(Object o, String name) {
		return ((Integer)field(o, name)).intValue();
	}

	private static Object field(Object o, String name) {
		try {
			// getDeclaredField looks only at the object's own class, so a field inherited from a
			// superclass is not found.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			// A missing or renamed field fails the test instead of surfacing as a checked
			// exception.
			throw new AssertionError(e);
		}
	}
}
