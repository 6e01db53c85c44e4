import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator, headless and in-process, and drives it as a user would.
 * Screens are told apart by title and commands, animations by the "state: " line that
 * setPetState prints.
 */
public class TamagotchiTest {
	static final StringBuffer log = new StringBuffer();
	static Tamagotchi m;
	static boolean waitScreenSeen;

	static {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				log.append((char) b);
			}
		}, true));
	}

	/** A first start in a new phone: fresh record store, new pet. Returns once the splash shows. */
	static Tamagotchi start() throws Exception {
		Tamagotchi.tickPeriod = 120000;
		Tamagotchi.vibrationMs = 500;
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Tamagotchi"});
		return awaitSplash();
	}

	/** Watches without pause, so that the short-lived wait screen is seen too. */
	static Tamagotchi awaitSplash() throws Exception {
		MIDlet previous = m;
		waitScreenSeen = false;
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet instanceof Tamagotchi && midlet != previous) {
				m = (Tamagotchi) midlet;
				Displayable d = m.display.getCurrent();
				if (d instanceof ImageCanvas && commandsOf(d).isEmpty()) {
					waitScreenSeen = true;
				} else if (d instanceof ImageCanvas) {
					return m;
				}
			}
		}
		throw new AssertionError("no splash");
	}

	static <T> T await(Callable<T> probe) throws Exception {
		for (int i = 0; i < 500; i++) {
			T value = probe.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	static Displayable current() {
		return m.display.getCurrent();
	}

	static void awaitTitle(String title) throws Exception {
		await(() -> current() != null && title.equals(current().getTitle()));
	}

	/** The commands that a screen shows; MIDP keeps them package-private. */
	static Vector<?> commandsOf(Displayable d) throws Exception {
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		return (Vector<?>) getCommands.invoke(d);
	}

	static java.util.List<String> commands(Displayable d) throws Exception {
		java.util.List<String> labels = new ArrayList<>();
		for (Object c : commandsOf(d)) {
			labels.add(((Command) c).getLabel());
		}
		return labels;
	}

	/** Gives the command with this label on the current screen. */
	static void press(String label) throws Exception {
		Displayable d = current();
		for (Object c : commandsOf(d)) {
			if (((Command) c).getLabel().equals(label)) {
				m.commandAction((Command) c, d);
				return;
			}
		}
		throw new AssertionError("no " + label + " on " + d);
	}

	/** Chooses an entry of the list titled so, once it is current. */
	static void choose(String title, int index) throws Exception {
		awaitTitle(title);
		List list = (List) current();
		list.setSelectedIndex(index, true);
		m.commandAction(List.SELECT_COMMAND, list);
	}

	static String lastState() {
		String text = log.toString();
		int at = text.lastIndexOf("state: ");
		return at < 0 ? null : text.substring(at + 7, text.indexOf('\n', at)).trim();
	}

	/** Waits for the animation with this name to be current with the given commands. */
	static void awaitAnimation(String state, String... labels) throws Exception {
		await(() -> state.equals(lastState()) && current() == m.petCanvas && current() != null
				&& commands(current()).equals(Arrays.asList(labels)));
	}

	/** Leaves the splash by its command and opens the Options menu. */
	static void toOptions() throws Exception {
		press("Continue");
		awaitAnimation("sick", "Menu");
		press("Menu");
		awaitTitle("Options");
	}

	/** Leaves by this Options entry after the last update three ticks ago, then starts again. */
	static void leaveAndRestart(int entry, long age) throws Exception {
		setStats(m.pet, 8000, 1000, 9000, 100, 100);
		m.pet.lastUpdate = System.currentTimeMillis() - 3 * Tamagotchi.tickPeriod - 1000;
		m.pet.birthTime = m.pet.lastUpdate - age;
		MIDlet first = m;
		choose("Options", entry);
		await(() -> MIDletBridge.getCurrentMIDlet() != first);
		// the phone's launcher starts it again; the record store is kept
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		awaitSplash();
	}

	static void setStats(PetState pet, int happiness, int hunger, int health, int dirtiness, int neglect) {
		pet.happiness = happiness;
		pet.hunger = hunger;
		pet.health = health;
		pet.dirtiness = dirtiness;
		pet.neglect = neglect;
	}

	static int[] stats(PetState pet) {
		return new int[] {pet.happiness, pet.hunger, pet.health, pet.dirtiness, pet.neglect};
	}

	@Before
	public void startPhone() throws Exception {
		start();
		log.setLength(0);
	}

	/** Stops the pet's threads; the next start closes the MIDlet, as the phone does. */
	@After
	public void stopPet() {
		m.tickTimer.cancel();
		if (m.petCanvas != null) {
			m.petCanvas.thread = null;
		}
	}

	@Test
	public void startShowsWaitScreenThenSplashAndSavesANewPet() throws Exception {
		assertTrue(waitScreenSeen);
		assertEquals(Arrays.asList("Continue"), commands(current()));
		RecordStore store = RecordStore.openRecordStore("crazyfrog", false);
		assertEquals(1, store.getNumRecords());
		assertArrayEquals(m.pet.serialize(), store.getRecord(1));
		store.closeRecordStore();
	}

	@Test
	public void continueStartsTickingAndShowsTheStateAnimation() throws Exception {
		press("Continue");
		awaitAnimation("sick", "Menu");
		assertTrue("ticking was scheduled", m.pet.cancel());
	}

	@Test
	public void keyOnSplashStartsTickingAndShowsTheStateAnimation() throws Exception {
		MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyPressed(Canvas.KEY_NUM5);
		awaitAnimation("sick", "Menu");
		assertTrue("ticking was scheduled", m.pet.cancel());
	}

	@Test
	public void menuShowsOptionsAndBackShowsTheAnimation() throws Exception {
		toOptions();
		assertEquals(5, ((List) current()).size());
		log.setLength(0);
		press("Back");
		awaitAnimation("sick", "Menu");
	}

	@Test
	public void actionsChangeStatsPlayTheirClipAndDecayOnceWhenItEnds() throws Exception {
		String[] clips = {"feed", "play", "medic", "wash"};
		int[][] expected = {
			{4970, 815, 5995, 3400, 100},   // Exercise: hunger -2200, dirtiness +400
			{6970, 3515, 6995, 3200, 95},   // Play: happiness +2000, health +1000, hunger +500, dirtiness +200
			{4970, 3015, 8995, 3000, 50},   // Love: health +3000, neglect -50
			{4970, 3015, 5995, 2000, 100},  // Wash: dirtiness -1000
		};
		toOptions();
		for (int i = 0; i < clips.length; i++) {
			choose("Options", 0);
			setStats(m.pet, 5000, 3000, 6000, 3000, 100);
			log.setLength(0);
			choose("Actions", i);
			ClipCanvas clip = m.petCanvas;
			assertTrue(log.toString().contains("state: " + clips[i]));
			await(() -> m.petCanvas != clip);
			awaitAnimation("happy", "Menu");
			assertArrayEquals(clips[i], expected[i], stats(m.pet));
			press("Menu");
		}
		choose("Options", 0);
		awaitTitle("Actions");
		press("Back");
		awaitTitle("Options");
	}

	@Test
	public void statusDrawsTheBarsAndMenuReturnsToOptions() throws Exception {
		toOptions();
		choose("Options", 1);
		await(() -> current() == m.petCanvas);
		assertEquals(Arrays.asList("Menu"), commands(current()));
		// A new pet: happiness 0 draws the full 100 px bar at y 9, hunger 0 none at y 25.
		int[] pixel = new int[2];
		m.clipImage.getRGB(pixel, 0, 1, 99, 10, 1, 1);
		m.clipImage.getRGB(pixel, 1, 1, 0, 26, 1, 1);
		assertEquals(0xff0000, pixel[0] & 0xffffff);
		assertFalse(0xff0000 == (pixel[1] & 0xffffff));
		press("Menu");
		awaitTitle("Options");
	}

	@Test
	public void helpShowsEachPageAndBackReturnsToTopicsThenOptions() throws Exception {
		String[] pages = {"About Your Pet", "Caring For Your Pet", "Other"};
		toOptions();
		choose("Options", 2);
		for (int i = 0; i < pages.length; i++) {
			choose("Help Topics", i);
			await(() -> current() instanceof Form);
			assertEquals(pages[i], current().getTitle());
			press("Back");
		}
		awaitTitle("Help Topics");
		press("Back");
		awaitTitle("Options");
	}

	@Test
	public void exitSavesAndTheNextStartCatchesUpMissedTicks() throws Exception {
		toOptions();
		leaveAndRestart(4, 0);
		assertArrayEquals(new int[] {8000, 1000, 9000, 100, 100}, stats(m.pet));
		press("Continue");
		awaitAnimation("happy", "Menu");
		// three missed ticks: hunger +15, health -5, happiness -30 and neglect -5 each
		assertArrayEquals(new int[] {7910, 1045, 8985, 100, 85}, stats(m.pet));
	}

	@Test
	public void sleepAndExitSkipsTheTimeAsleep() throws Exception {
		long age = 24 * 60 * 60 * 1000L;
		toOptions();
		leaveAndRestart(3, age);
		assertEquals(age, m.pet.lastUpdate - m.pet.birthTime);
		press("Continue");
		awaitAnimation("happy", "Menu");
		assertArrayEquals(new int[] {8000, 1000, 9000, 100, 100}, stats(m.pet));
	}

	@Test
	public void aTickDecaysAndAtFullNeglectThePetLeavesAndTickingStops() throws Exception {
		Tamagotchi.tickPeriod = 200;
		setStats(m.pet, 0, 0, 0, 0, 21999);
		m.pet.lastUpdate = System.currentTimeMillis();
		press("Continue");
		awaitAnimation("left", "Exit");
		assertEquals(22000, m.pet.neglect);
		int hunger = m.pet.hunger;
		Thread.sleep(3 * Tamagotchi.tickPeriod);
		assertEquals(hunger, m.pet.hunger);
		assertFalse("ticking was cancelled", m.pet.cancel());
	}

	@Test
	public void pausingKeepsTheSplashAndLaterShowsTheOptionsMenu() throws Exception {
		MIDletBridge.getMIDletAccess(m).pauseApp();
		MIDletBridge.getMIDletAccess(m).startApp();
		// screens are shown in order, so a menu that the pause asked for has landed by then
		CountDownLatch shown = new CountDownLatch(1);
		m.display.callSerially(shown::countDown);
		shown.await();
		press("Continue");
		awaitAnimation("sick", "Menu");
		MIDletBridge.getMIDletAccess(m).pauseApp();
		awaitTitle("Options");
		assertTrue("ticking was scheduled", m.pet.cancel());
	}
}
