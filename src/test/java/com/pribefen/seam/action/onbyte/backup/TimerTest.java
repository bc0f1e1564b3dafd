/*
 * Exercises Timer with three tasks: one scheduled a minute in the past, one an hour ahead, and one
 * 300 ms ahead that is cancelled before it can run.
 */
package com.pribefen.seam.action.onbyte.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimerTest {
	private static final long DIA = 86400000L;

	static class Tarefa extends TimerTask {
		final CountDownLatch executou = new CountDownLatch(1);

		public void run() {
			executou.countDown();
		}
	}

	@Test
	public void pastTaskFiresAtOnceAndMovesOnFutureTaskWaitsAndCancelStops() throws Exception {
		Timer timer = new Timer();
		Tarefa futura = new Tarefa();
		timer.scheduleAtFixedRate(futura, new Date(System.currentTimeMillis() + DIA / 24), DIA);
		Tarefa passada = new Tarefa();
		long inicio = System.currentTimeMillis() - 60000L;
		timer.scheduleAtFixedRate(passada, new Date(inicio), DIA);

		assertTrue(passada.executou.await(2, TimeUnit.SECONDS));
		// At a fixed rate, the next run is the given start plus one period, not the firing time
		// plus one period.
		assertEquals(inicio + DIA, passada.scheduledNextExecutionTime());
		assertEquals(1, futura.executou.getCount());

		Tarefa cancelada = new Tarefa();
		timer.scheduleAtFixedRate(cancelada, new Date(System.currentTimeMillis() + 300), DIA);
		timer.cancel();
		// cancel clears the queue, so the pending task never runs within the 2 s wait.
		assertFalse(cancelada.executou.await(2, TimeUnit.SECONDS));
	}
}
