package com.pribefen.seam.action.onbyte.backup;

import java.util.Date;

/**
 * Dispara tarefas numa thread própria (TimerThread), a partir de uma data e repetindo
 * a cada período.
 */
public class Timer {
	private final TaskQueue queue = new TaskQueue();
	private final TimerThread thread = new TimerThread(queue);

	public Timer() {
		thread.start();
	}

	// Uma data já passada dispara a tarefa de imediato; depois ela se repete a cada period.
	public void scheduleAtFixedRate(TimerTask task, Date firstTime, long period) {
		// The queue lock is always taken before task.lock here; keep that order to avoid deadlock.
		synchronized (queue) {
			synchronized (task.lock) {
				task.nextExecutionTime = firstTime.getTime();
				task.period = period;
				task.state = 1;
			}
			queue.add(task);
			// Notify only when the new task becomes the earliest due.
			if (queue.getMin() == task) {
				queue.notify();
			}
		}
	}

	// Descarta as tarefas agendadas e encerra a thread.
	public void cancel() {
		synchronized (queue) {
			thread.newTasksMayBeScheduled = false;
			queue.clear();
			queue.notify();
		}
	}
}
