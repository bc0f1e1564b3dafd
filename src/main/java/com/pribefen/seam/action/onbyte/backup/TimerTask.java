package com.pribefen.seam.action.onbyte.backup;

/**
 * Tarefa agendada num {@link Timer}. O TimerThread lê e altera os campos abaixo
 * sempre com {@code lock} preso.
 */
public abstract class TimerTask implements Runnable {
	final Object lock = new Object();

	// 0 = nova, 1 = agendada, 2 = executada (sem repetição), 3 = cancelada
	int state = 0;

	// momento (em milisegundos) da próxima execução
	long nextExecutionTime;

	// intervalo entre execuções em milisegundos; 0 executa uma só vez
	long period = 0;

	/** Momento em que a tarefa será executada da próxima vez. */
	public long scheduledNextExecutionTime() {
		// Read under lock so that a time written by the timer thread is seen here, as TimerTest
		// checks.
		synchronized (lock) {
			return nextExecutionTime;
		}
	}
}
