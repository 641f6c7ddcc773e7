/*
 * Tests three small utilities: Drager reporting drag, coast and end states, ScreenSize choosing a
 * mode, rates and font sizes from a real size, and IdCreater giving unique ids.
 */
package com.lx.util;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class SmallToolsTest {
	@Test
	void dragerCoastsAfterReleaseThenEnds() throws Exception {
		List<Integer> events = new CopyOnWriteArrayList<>();
		Drager drager = new Drager((type, obj) -> events.add(type));
		drager.start(0, 0);
		// The sleeps give each move a nonzero time span, so the drag has a speed to coast with.
		Thread.sleep(20);
		drager.update(50, 10);
		drager.run();
		Thread.sleep(20);
		drager.end(100, 20);
		Thread.sleep(30);
		drager.run();
		// After end at (100, 20), a later run has carried the point past it.
		assertTrue(drager.getCurX() > 100, "x " + drager.getCurX());
		assertTrue(drager.getCurY() > 20, "y " + drager.getCurY());
		// After 550 ms the coast has finished, so this run reports the end.
		Thread.sleep(550);
		drager.run();
		assertEquals(List.of(Drager.STATUS_DRAGING, Drager.STATUS_DRAG_DELAY, Drager.STATUS_DRAG_END), events);
	}

	@Test
	void screenSizePicksModeAndRates() {
		ScreenSize ss = new ScreenSize();
		// 480×720 picks the high mode with rates 1.0 and 0.9. 240×320 switches to the low mode's
		// font sizes.
		ss.setRealSize(480, 720);
		assertEquals(ScreenSize.SCREEN_MODE_HIGH, ss.getScreenMode());
		assertEquals(1.0f, ss.getXRate());
		assertEquals(0.9f, ss.getYRate(), 1e-6);
		assertEquals(26, ss.getFontSizeModel()[ScreenSize.FONT_SIZE_MEDIUM]);
		ss.setRealSize(240, 320);
		assertEquals(ScreenSize.SCREEN_MODE_LOW, ss.getScreenMode());
		assertEquals(14, ss.getFontSizeModel()[ScreenSize.FONT_SIZE_MEDIUM]);
	}

	@Test
	void idCreaterGivesIdsThatDiffer() {
		IdCreater ic = new IdCreater();
		Set<Long> ids = new HashSet<>();
		// Set.add returns false on a duplicate, so any repeated id fails.
		for (int i = 0; i < 1000; i++) assertTrue(ids.add(ic.createId()));
	}
}
