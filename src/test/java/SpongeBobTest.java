/*
 * Checks sprite loading and the image cache, the range that randomRange covers, and distance on
 * large fixed-point values.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpongeBobTest {
	@Test
	public void aSpriteLoadsItsFramesAndOffsetsInBothVariants() throws Exception {
		Emulator.start();
		assertEquals(2, SpongeBob.getFrameCount(42));
		for (int variant = 0; variant < 2; variant++) {
			for (int frame = 0; frame < 2; frame++) {
				// Frame ids follow loadSprite: the base, plus 1111 per frame, plus 69096 for
				// variant 1.
				int id = 42 + 1111 * frame + 69096 * variant;
				Image image = (Image) SpongeBob.getResource(id);
				assertEquals(-(image.getWidth() >> 1), ((int[]) SpongeBob.getResource(id + 3141591))[0]);
			}
		}
		assertNull("sprites 9 and 10 have one variant", SpongeBob.getResource(58 + 69096));
		// A cached image comes back as the same object.
		assertSame(SpongeBob.getResource(20), SpongeBob.getResource(20));
	}

	@Test
	public void randomRangeStaysWithinMinAndBelowMax() {
		boolean[] seen = new boolean[4];
		for (int i = 0; i < 400; i++) {
			int r = SpongeBob.randomRange(-2, 2);
			assertTrue("" + r, r >= -2 && r < 2);
			seen[r + 2] = true;
		}
		// 400 draws are expected to reach both ends of the range, -2 and 1.
		assertTrue(seen[0] && seen[3]);
	}

	@Test
	public void distanceOfFixedPointValuesDoesNotOverflow() {
		// (3 << 20) squared is 9 × 2^40, far beyond the int range, and the 3-4-5 triangle gives
		// exactly 5 << 20.
		assertEquals(5 << 20, SpongeBob.distance(3 << 20, -4 << 20));
		// 640 << 10 is 655360, and 655360 × √2 truncates to 926819.
		assertEquals(926819, SpongeBob.distance(640 << 10, 640 << 10));
	}
}
