package com.pribefen.seam.action.onbyte.backup;

import java.util.PriorityQueue;

/**
 * Fila de tarefas de um {@link Timer}, em ordem de próxima execução. Quem a usa
 * sincroniza na própria fila.
 */
class TaskQueue {
	/**
	 * Earliest nextExecutionTime first; equal times leave no fixed order.
	 */
	private final PriorityQueue<TimerTask> tasks = new PriorityQueue<TimerTask>(16,
			(a, b) -> Long.compare(a.nextExecutionTime, b.nextExecutionTime));

	void add(TimerTask task) {
		tasks.add(task);
	}

	TimerTask getMin() {
		return tasks.peek();
	}

	void removeMin() {
		tasks.poll();
	}

	// A primeira tarefa passa a ser executada em newTime e volta à fila na sua nova posição.
	void rescheduleMin(long newTime) {
		// Taken out before the time changes, because PriorityQueue would not move an element
		// changed in place.
		TimerTask task = tasks.poll();
		task.nextExecutionTime = newTime;
		tasks.add(task);
	}

	boolean isEmpty() {
		return tasks.isEmpty();
	}

	void clear() {
		tasks.clear();
	}
}
