/*
 * Checks that placeholders are filled even where the argument's position in the text varies, that
 * plain strings come back as they are, and that an unknown id gives "".
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AssetLoaderTest {
	@Test
	public void getStringFillsItsPlaceholders() {
		assertEquals("Level 7", AssetLoader.getString(11, new String[] { "7" }));
		String bonus = AssetLoader.getString(107, new String[] { "30" });
		assertTrue(bonus, bonus.indexOf("30") >= 0 && bonus.indexOf('{') < 0);
		assertEquals("Menu", AssetLoader.getString(12, null));
		assertEquals("", AssetLoader.getString(999, null));
	}
}
