/*
 * Checks the first screen of a fresh launch, rendered as text: the title banner, the four sounds
 * in row order, and the control bar on the sixth line.
 */
package com.evretec.bigcat.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void firstScreenShowsTitleSoundsInOrderAndControls() {
		String screen = Launcher.start().screen();

		assertTrue(screen, screen.startsWith("== Big Cat Sounds ==\n"));
		int roar = screen.indexOf("row 0: Lion roar");
		int growl = screen.indexOf("row 1: Tiger growl");
		int snarl = screen.indexOf("row 2: Leopard snarl");
		int purr = screen.indexOf("row 3: Cheetah purr");
		// This also fails when any row is missing, because indexOf then gives -1, which breaks one
		// of the comparisons.
		assertTrue(screen, roar > 0 && roar < growl && growl < snarl && snarl < purr);
		assertEquals(screen, "  controls: [Prev] [Play] [Pause] [Stop] [Next] [Shuffle] [Repeat]",
				screen.split("\n")[5]);
	}
}
