/*
 * Checks PetState's stat rules against a real Tamagotchi started once in the headless emulator and
 * shared by every test. Each helper-built pet gets its five stats set directly, in the order
 * happiness, hunger, health, dirtiness, neglect, which is also the order the stat arrays are
 * compared in. The tests cover one decay step, the choice of animation, catching up missed tick
 * periods, and saving and loading.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on. The owner is a Tamagotchi running in the emulator, since
 * reactToState shows its screens and serialize writes three of its fields.
 */
public class PetStateTest {
	/**
	 * Shared by every pet here; the serialize test overwrites its stateSequence, stateCounter and
	 * isAwake fields.
	 */
	static Tamagotchi owner;

	@BeforeClass
	public static void startPhone() throws Exception {
		owner = TamagotchiTest.start();
	}

	@AfterClass
	public static void stopPet() {
		// Cancels the owner's tick timer once all tests have run.
		owner.tickTimer.cancel();
	}

	static PetState pet(int happiness, int hunger, int health, int dirtiness, int neglect) {
		PetState pet = new PetState(owner);
		TamagotchiTest.setStats(pet, happiness, hunger, health, dirtiness, neglect);
		return pet;
	}

	static int[] decayed(int happiness, int hunger, int health, int dirtiness, int neglect) {
		PetState pet = pet(happiness, hunger, health, dirtiness, neglect);
		pet.decay();
		return TamagotchiTest.stats(pet);
	}

	@Test
	public void decayAppliesEachThresholdAndClamps() {
		// none crossed: hunger +15, health -5, happiness -30
		assertArrayEquals(new int[] {4970, 1015, 5995, 0, 10}, decayed(5000, 1000, 6000, 0, 10));
		// hunger below 0: health -15, hunger +15 more
		assertArrayEquals(new int[] {4970, -70, 5980, 0, 10}, decayed(5000, -100, 6000, 0, 10));
		// hunger over 8000: health and happiness -30 more
		assertArrayEquals(new int[] {4940, 9015, 5965, 0, 10}, decayed(5000, 9000, 6000, 0, 10));
		// happiness under 3000: health -10 more
		assertArrayEquals(new int[] {2969, 1015, 5985, 0, 10}, decayed(2999, 1000, 6000, 0, 10));
		// dirtiness over 7000: health -30, happiness -20 more
		assertArrayEquals(new int[] {4950, 1015, 5965, 7001, 10}, decayed(5000, 1000, 6000, 7001, 10));
		// a well pet loses neglect 5; health under 1000 adds 1
		assertArrayEquals(new int[] {9970, 1015, 9995, 0, 5}, decayed(10000, 1000, 10000, 0, 10));
		// Neglect rises although health starts at exactly 1000, because health has already dropped
		// to 995 when the check runs.
		assertArrayEquals(new int[] {4970, 1015, 995, 0, 11}, decayed(5000, 1000, 1000, 0, 10));
		// clamped: happiness and health at 0, hunger and dirtiness at 10000, neglect at 22000 and 0
		assertArrayEquals(new int[] {0, 10000, 0, 10000, 22000}, decayed(10, 10000, 0, 10000, 22000));
		// Neglect 2 minus 5 would be -3 and is clamped to 0.
		assertArrayEquals(new int[] {9970, 1015, 9995, 0, 0}, decayed(10000, 1000, 10000, 0, 2));
	}

	@Test
	public void reactToStateShowsTheFirstMatchInPriorityOrder() {
		String[] expected = {"left", "sick", "hungry", "sad", "happy"};
		// Each pet only just meets one condition and also meets every condition after it, so only
		// priority order picks the expected screen.
		PetState[] pets = {
			pet(0, 9000, 0, 0, 22000),
			pet(0, 9000, 4999, 0, 0),
			pet(0, 4001, 5000, 0, 0),
			pet(2999, 4000, 5000, 0, 0),
			pet(3000, 4000, 5000, 0, 0),
		};
		for (int i = 0; i < pets.length; i++) {
			pets[i].reactToState();
			assertEquals(expected[i], TamagotchiTest.lastState());
		}
	}

	@Test
	public void nextDelayCatchesUpWholeMissedPeriods() {
		long minute = 60000;
		PetState late = pet(5000, 1000, 6000, 0, 10);
		// Five minutes late on a two-minute period gives two whole periods, so hunger gains 15
		// twice, 1000 to 1030. The extra minute is dropped: the delay is a full period and
		// lastUpdate is reset to now.
		late.lastUpdate = System.currentTimeMillis() - 5 * minute;
		assertEquals(2 * minute, late.nextDelay(2 * minute));
		assertEquals(1030, late.hunger);
		assertTrue(System.currentTimeMillis() - late.lastUpdate < 1000);

		PetState early = pet(5000, 1000, 6000, 0, 10);
		early.lastUpdate = System.currentTimeMillis() - minute;
		// Only one of two minutes has passed, so nothing decays and about one minute is left.
		long delay = early.nextDelay(2 * minute);
		assertTrue(delay > minute - 1000 && delay <= minute);
		assertEquals(1000, early.hunger);
	}

	@Test
	public void serializeRoundTripsAndAShortBufferKeepsTheRest() {
		PetState pet = pet(1, -2, 3, 4, 5);
		pet.birthTime = 1000;
		pet.lastUpdate = 2000;
		owner.stateSequence = 6;
		owner.stateCounter = 7;
		owner.isAwake = false;
		byte[] saved = pet.serialize();
		// Resetting these proves that loading restores them.
		owner.stateSequence = 0;
		owner.stateCounter = 0;
		owner.isAwake = true;

		PetState loaded = new PetState(owner, saved);
		assertArrayEquals(new int[] {1, -2, 3, 4, 5}, TamagotchiTest.stats(loaded));
		assertEquals(Arrays.asList(1000L, 2000L, 6, 7, false),
				Arrays.asList(loaded.birthTime, loaded.lastUpdate, owner.stateSequence, owner.stateCounter, owner.isAwake));

		PetState kept = pet(10, 20, 30, 40, 50);
		// Eight bytes are enough for only happiness and hunger, so health, dirtiness and neglect
		// keep 30, 40 and 50.
		kept.deserialize(Arrays.copyOf(saved, 8));
		assertArrayEquals(new int[] {1, -2, 30, 40, 50}, TamagotchiTest.stats(kept));
	}
}
