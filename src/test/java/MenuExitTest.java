import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit from the main menu (its own class: it ends the MIDlet, so no other test can follow it in
 * this JVM).
 */
public class MenuExitTest {
	@Test
	public void oneExitEndsTheMidletWithoutAnError() throws Exception {
		GameDriver.toMenu();
		Field f = Input.class.getDeclaredField("midlet");
		f.setAccessible(true);
		MainMIDlet midlet = (MainMIDlet)f.get(Input.quitHandler);
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		final Throwable[] thrown = {null};
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		MusicSpy music = MusicSpy.install();

		GameDriver.press(-3); // the carousel wraps from the first item to item 4
		GameDriver.sleep(200);
		GameDriver.press(-5);
		GameDriver.press(-6);

		GameDriver.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNull("the frame that exits throws nothing", thrown[0]);
		assertEquals("the music is stopped", "stop ", music.calls());
		long last = Display2.lastTime;
		GameDriver.sleep(200);
		assertEquals("the game loop has ended", last, Display2.lastTime);
	}
}
