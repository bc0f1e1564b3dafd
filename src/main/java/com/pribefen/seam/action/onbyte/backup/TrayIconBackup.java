/*
 * Runs a system-tray backup monitor: it builds a Swing window with two read-only text areas,
 * starts one scheduled task per enabled hour in the configuration, and keeps that task list in
 * step with the configuration every five seconds. main sets the look and feel and hands
 * createAndShowGUI to the event thread. createAndShowGUI installs the tray menu, sends stdout and
 * stderr into a buffer, starts the tasks and the refresh timer, then copies the captured output
 * into the log. The static task list and configuration are shared by the menu handlers, the
 * startup code and AtualizarSchedule, which runs on the timer thread.
 */
package com.pribefen.seam.action.onbyte.backup;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TextArea;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class TrayIconBackup {

	private static JFrame fr = new JFrame("Monitor de Backup's Sistema Escola (Moniloc).");
	private static TextArea log = new TextArea(12, 70);
	private static TextArea logComands = new TextArea(15, 32);
	/**
	 * Copy-on-write, because the event thread iterates this list in the "next backup" handler
	 * while the timer thread adds and removes tasks; each iteration sees a snapshot, so it cannot
	 * throw ConcurrentModificationException.
	 */
	private static List<ExecutarTarefasAgendadas> listaTarefasAgendadas = new CopyOnWriteArrayList<ExecutarTarefasAgendadas>();
	/**
	 * AtualizarSchedule replaces this with a freshly built instance on every run, so readers use
	 * whichever configuration the field holds when they read it.
	 */
	private static ConfigBackupAction configBackupAction = new ConfigBackupAction();

	public static void main(String[] args) {

		try {
			// On failure the stack trace goes to the real console, since output is not redirected
			// yet, and the default look and feel stays.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		} catch (InstantiationException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}

		// Turns off bold fonts in the Metal look and feel, which stays in use when the Windows one
		// could not be set.
		UIManager.put("swing.boldMetal", Boolean.FALSE);

		// Schedule a job for the event-dispatching thread:
		// adding TrayIcon.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});

	}

	private static void createAndShowGUI() {
		// Check the SystemTray support
		if (!SystemTray.isSupported()) {
			// This runs before output is redirected, so the message reaches the console and no
			// window, task or timer is created.
			System.out.println("SystemTray is not supported");
			return;
		}
		final PopupMenu popup = new PopupMenu();
		final TrayIcon trayIcon = new TrayIcon(createImage("Backup.png", "tray icon"));
		final SystemTray tray = SystemTray.getSystemTray();

		// Create a pop-up menu components
		MenuItem aboutItem = new MenuItem("Sobre");
		MenuItem displayMonitor = new MenuItem("Display");
		MenuItem exitItem = new MenuItem("Finalizar");
		MenuItem nextTime = new MenuItem("Proximo(s) Backup");

		// Add components to pop-up menu
		popup.add(aboutItem);
		popup.addSeparator();
		popup.add(displayMonitor);
		popup.add(nextTime);
		popup.add(exitItem);

		trayIcon.setPopupMenu(popup);
		trayIcon.setImageAutoSize(true);

		try {
			tray.add(trayIcon);
		} catch (AWTException e) {
			System.out.println("TrayIcon could not be added.");
			return;
		}

		fr.setSize(730, 415);
		log.setEditable(false);
		log.setBackground(Color.white);
		logComands.setEditable(false);
		logComands.setBackground(Color.white);

		JPanel pn_WEST = new JPanel();
		pn_WEST.add(log);

		Image img = createImage("Backup.png", "");
		Image newimg = img.getScaledInstance(150, 150, Image.SCALE_SMOOTH); // scale it the smooth way
		ImageIcon icon = new ImageIcon(newimg);
		JLabel label = new JLabel(icon);

		JPanel pn_EAST = new JPanel();
		pn_EAST.add(label, BorderLayout.NORTH);
		pn_EAST.add(logComands, BorderLayout.SOUTH);

		fr.add(log, BorderLayout.WEST);
		// With no constraint, the panel goes into the CENTER region of the frame's BorderLayout
		// content pane.
		fr.add(pn_EAST);

		// The tray icon's own action event opens the window; which gesture fires it depends on the
		// platform.
		trayIcon.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fr.setVisible(true);
			}
		});

		aboutItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(null, "Monitor de Backup's Sistema Escola (Moniloc).");
			}
		});

		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {

				Object[] options = { "Sim", "Não" };
				int n = JOptionPane.showOptionDialog(null,
						"Ao finalizar este Monitor. Todos os backup's serão cancelados.", "Confirmação",
						JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
				// Index 0 is "Sim"; closing the dialog returns -1 and leaves the monitor running.
				// System.exit also ends the timer and task threads.
				if (n == 0) {
					tray.remove(trayIcon);
					System.exit(0);
				}

			}
		});

		displayMonitor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fr.setVisible(true);
			}
		});

		nextTime.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

				GregorianCalendar gc = new GregorianCalendar();
				List<Date> nextBackups = new ArrayList<Date>();

				for (ExecutarTarefasAgendadas tarefasAgendadas : listaTarefasAgendadas) {
					// Starts from the task's own next run time, then moves it forward to a checked
					// weekday. For example, a run falling on Saturday with only Monday checked
					// becomes Sunday, then Monday, where the loop stops.
					gc.setTimeInMillis(tarefasAgendadas.getTarefasDiarias().scheduledNextExecutionTime());

					String diaSemana = "";
					if (configBackupAction.getDiasSemanaCheckMap().size() > 0) {
						for (int i = 0; i < 7; i++) {
							// DAY_OF_WEEK runs 1 (Sunday) to 7, so index 0 of the weekday list
							// must name Sunday. If no weekday is checked, all seven steps run and
							// the date lands a week later.
							diaSemana = configBackupAction.getListDiasSemana()
									.get(gc.get(GregorianCalendar.DAY_OF_WEEK) - 1);
							if (configBackupAction.getDiasSemanaCheckMap().get(diaSemana) != null
									&& configBackupAction.getDiasSemanaCheckMap().get(diaSemana)) {
								break;
							} else {
								gc.add(GregorianCalendar.DATE, 1);
							}
						}
					}

					nextBackups.add(gc.getTime());
				}

				// Sorted ascending and appended below earlier log text, so repeated clicks add a
				// new list each time.
				Date[] nextBackupsArray = nextBackups.toArray(new Date[0]);
				Arrays.sort(nextBackupsArray);

				nextBackups = Arrays.asList(nextBackupsArray);
				for (Date date : nextBackups) {
					log.append(dateTimeFormat.format(date) + "\n");
				}
			}
		});

		// From here on, everything printed to System.out or System.err for the rest of the run
		// goes into this buffer. It is copied into the log once, at the end of this method.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final PrintStream ps = new PrintStream(baos);
		System.setErr(ps);
		System.setOut(ps);
		try {

			GregorianCalendar gc = new GregorianCalendar();
			// Looks up today's weekday name with the same DAY_OF_WEEK minus 1 indexing, to warn
			// when today is not checked.
			String diaSemana = configBackupAction.getListDiasSemana()
					.get(gc.get(GregorianCalendar.DAY_OF_WEEK) - 1);
			
			if (configBackupAction.getDiasSemanaCheckMap().get(diaSemana) == null
					|| !configBackupAction.getDiasSemanaCheckMap().get(diaSemana)) {
				log.append("Não existe Backup agendado para hoje...\n");
			}

			boolean pastScheduleBackup =false;
			for (Map.Entry<String, Boolean> entry : configBackupAction.getHorariosCheckMap().entrySet()) {

				if (entry.getValue()) {
					// The first two characters of the key are parsed as the hour, so "08:00" gives
					// 8, with minutes and seconds 0. A non-numeric key throws
					// NumberFormatException, which the catch below prints into the buffer.
					ExecutarTarefasAgendadas executarTarefasAgendadas = new ExecutarTarefasAgendadas(
							Integer.parseInt(entry.getKey().substring(0, 2)), 0, 0, log, logComands,
							configBackupAction.getBackupDir(), configBackupAction.getFileDataBase(),
							configBackupAction.getListDiasSemana(), configBackupAction.getDiasSemanaCheckMap());
					executarTarefasAgendadas.horarioBackup = entry.getKey();
					
					// In map iteration order, the first enabled hour at or before the current hour
					// is started with false and sets the flag; later past hours get true. For
					// example, at 14:00 with hours 08, 10 and 20: 08 gets false, 10 gets true, and
					// 20 gets false.
					if(pastScheduleBackup && Integer.parseInt(entry.getKey().substring(0, 2)) <= gc.get(GregorianCalendar.HOUR_OF_DAY)) {
						executarTarefasAgendadas.iniciar(true);
					} else {
						
						executarTarefasAgendadas.iniciar(false);
						if( Integer.parseInt(entry.getKey().substring(0, 2)) <= gc.get(GregorianCalendar.HOUR_OF_DAY) ) {
							pastScheduleBackup = true;
						}
					}
					
					listaTarefasAgendadas.add(executarTarefasAgendadas);
				}
			}

			java.util.Timer timer = new java.util.Timer();
			// First refresh after 5 s, then every 5 s on the Timer's own non-daemon thread, which
			// keeps the JVM alive.
			timer.schedule(new AtualizarSchedule(), 5000, 5000);

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

		if (baos.toByteArray().length > 0)
			log.append(new String(baos.toByteArray()) + "\n");
	}

	// Obtain the image URL
	protected static Image createImage(String path, String description) {
		// The path is resolved relative to this class's package. A missing resource gives null,
		// and the message goes to stderr, which is the buffer once redirection is active.
		URL imageURL = TrayIconBackup.class.getResource(path);

		if (imageURL == null) {
			System.err.println("Resource not found: " + path);
			return null;
		} else {
			return (new ImageIcon(imageURL, description)).getImage();
		}
	}

	/**
	 * Each run reloads the configuration. A backward pass stops and removes tasks whose hour is
	 * now unchecked or absent and pushes new settings into the rest. A forward pass then starts
	 * tasks for checked hours that have none.
	 */
	static class AtualizarSchedule extends java.util.TimerTask {
		public void run() {
			try {
				configBackupAction = new ConfigBackupAction();
				// Elimina os horários que não podem mais fazer backup.
				for (int i = listaTarefasAgendadas.size() - 1; i > -1; i--) {
					ExecutarTarefasAgendadas tarefasAgendadas = listaTarefasAgendadas.get(i);
					if (configBackupAction.getHorariosCheckMap().get(tarefasAgendadas.horarioBackup) != null
							&& configBackupAction.getHorariosCheckMap().get(tarefasAgendadas.horarioBackup)) {
						// The three fields are replaced inside the task's lock, so code
						// synchronizing on that lock sees either all old or all new values.
						synchronized (tarefasAgendadas.lock) {
							tarefasAgendadas.diasSemanaCheckMap = configBackupAction.getDiasSemanaCheckMap();
							tarefasAgendadas.backupDir = configBackupAction.getBackupDir();
							tarefasAgendadas.backupfileDataBase = configBackupAction.getFileDataBase();
						}
					} else {
						tarefasAgendadas.parar();
						listaTarefasAgendadas.remove(tarefasAgendadas);
					}
				}

				// Adiciona os novos horários de backup.
				GregorianCalendar gc = new GregorianCalendar();
				for (Map.Entry<String, Boolean> entry : configBackupAction.getHorariosCheckMap().entrySet()) {

					if (entry.getValue()) {
						boolean acho = false;
						for (ExecutarTarefasAgendadas tarefasAgendadas : listaTarefasAgendadas) {
							if (entry.getKey().equals(tarefasAgendadas.horarioBackup)) {
								acho = true;
								break;
							}
						}

						if (!acho) {
							ExecutarTarefasAgendadas executarTarefasAgendadas = new ExecutarTarefasAgendadas(
									Integer.parseInt(entry.getKey().substring(0, 2)), 0, 0, log, logComands,
									configBackupAction.getBackupDir(), configBackupAction.getFileDataBase(),
									configBackupAction.getListDiasSemana(), configBackupAction.getDiasSemanaCheckMap());
							executarTarefasAgendadas.horarioBackup = entry.getKey();
							
							// Unlike startup, every newly checked hour at or before the current
							// hour is started with true; none is singled out.
							if( Integer.parseInt(entry.getKey().substring(0, 2)) <= gc.get(GregorianCalendar.HOUR_OF_DAY) ) {
								executarTarefasAgendadas.iniciar(true);
							} else {
								executarTarefasAgendadas.iniciar(false);
							}
							listaTarefasAgendadas.add(executarTarefasAgendadas);
						}
					}
				}

			} catch (Exception e) {
				// Catching here keeps the exception from escaping run, since an uncaught exception
				// would kill the Timer thread and stop all further refreshes.
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				log.append(sw.toString() + "\n");
			}
		}
	}
}
