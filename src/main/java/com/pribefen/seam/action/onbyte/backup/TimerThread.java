package com.pribefen.seam.action.onbyte.backup;

/**
 * This "helper class" implements the timer's task execution thread, which
 * waits for tasks on the timer queue, executes them when they fire,
 * reschedules repeating tasks, and removes cancelled tasks and spent one-shot
 * tasks from the queue.
 *
 */
class TimerThread extends Thread {
    boolean newTasksMayBeScheduled = true;

    private TaskQueue queue;

    TimerThread(TaskQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        // However mainLoop ends, including when a task throws, the thread stops accepting tasks
        // and drops the queue.
        try {
            mainLoop();
        } finally {
            // Someone killed this Thread, behave as if Timer cancelled
            synchronized(queue) {
                newTasksMayBeScheduled = false;
                queue.clear();  // Eliminate obsolete references
            }
        }
    }

    private void mainLoop() {
        while (true) {
            try {
                TimerTask task;
                boolean taskFired;
                synchronized(queue) {
                    // Wait for queue to become non-empty
                    while (queue.isEmpty() && newTasksMayBeScheduled)
                        queue.wait();
                    if (queue.isEmpty())
                        break; // Queue is empty and will forever remain; die

                    // Queue nonempty; look at first evt and do the right thing
                    long currentTime, executionTime;
                    task = queue.getMin();
                    synchronized(task.lock) {
                        // A cancelled task is discarded without being run or rescheduled.
                        if (task.state == 3) { // cancelled
                            queue.removeMin();
                            continue;  // No action required, poll queue again
                        }
                        currentTime = System.currentTimeMillis();
                        executionTime = task.nextExecutionTime;
                        if (taskFired = (executionTime<=currentTime)) {
                            if (task.period == 0) { // Non-repeating, remove
                                queue.removeMin();
                                task.state = 2; // executed
                            } else { // Repeating task, reschedule
                                // A negative period measures from now, giving a fixed delay. A
                                // positive one measures from the scheduled time, giving a fixed
                                // rate, so after a 2-day stall a daily task fires twice back to
                                // back.
                                queue.rescheduleMin(task.period<0
                                    ? currentTime   - task.period
                                    : executionTime + task.period);
                            }
                        }
                    }
                    // This polls once a second rather than sleeping until executionTime, so a task
                    // can fire up to about 1 s late unless a notify arrives first.
                    if (!taskFired) // Task hasn't yet fired; check again in a second
                        queue.wait(1000L);
                }
                // The task runs outside both locks. Any exception except InterruptedException ends
                // the loop.
                if (taskFired) // Task fired; run it, holding no locks
                    task.run();
            } catch(InterruptedException e) {
            }
        }
    }
}
