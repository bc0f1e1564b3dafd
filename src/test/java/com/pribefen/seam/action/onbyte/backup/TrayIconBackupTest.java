/*
 * Starts the tray monitor on a saved configuration and drives it through its tray menu, reading
 * results from the TextArea in its window. gravar stores the ticked days and hours in a temporary
 * registry. clicar fires a menu item's listeners on the event thread, and proximosBackups parses
 * the dates the monitor then logs. The test checks the first listing, that Display shows the
 * window, and that saving a new configuration while the monitor runs changes the listing.
 */
package com.pribefen.seam.action.onbyte.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the monitor on a display with a system tray (.ci/hosts starts Xvfb :99 and trayer).
public class TrayIconBackupTest {
	@Rule
	public TemporaryFolder registro = new TemporaryFolder();

	private final List<String> diasMarcados = new ArrayList<String>();
	private List<String> dias;
	private JFrame janela;
	private TextArea log;

	/**
	 * Ticks exactly the days in diasMarcados and the given hours, and unticks every other one, so
	 * each call replaces the whole configuration.
	 */
	private void gravar(String... horarios) {
		ConfigBackupAction pagina = new ConfigBackupAction();
		pagina.setBackupDir(registro.getRoot().getPath());
		pagina.setFileDataBase("/nao/usada.fdb");
		for (String dia : pagina.getListDiasSemana()) {
			pagina.getDiasSemanaCheckMap().put(dia, diasMarcados.contains(dia));
		}
		for (String horario : pagina.getHorarios()) {
			pagina.getHorariosCheckMap().put(horario, Arrays.asList(horarios).contains(horario));
		}
		pagina.gravar(null);
		assertEquals("Gravado com Sucesso", pagina.getMessageRetornoAjax());
	}

	private void clicar(String rotulo) throws Exception {
		// Only the first tray icon is searched; every item with that label has its listeners
		// called.
		PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
		for (int i = 0; i < menu.getItemCount(); i++) {
			final MenuItem item = menu.getItem(i);
			if (rotulo.equals(item.getLabel())) {
				SwingUtilities.invokeAndWait(() -> {
					for (ActionListener l : item.getActionListeners()) {
						l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, rotulo));
					}
				});
			}
		}
	}

	// Clica em "Proximo(s) Backup" e devolve as horas de cada data listada.
	private List<Integer> proximosBackups() throws Exception {
		// Only text logged after this point is parsed, so earlier messages are skipped.
		int antes = log.getText().length();
		clicar("Proximo(s) Backup");
		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		List<Integer> horas = new ArrayList<Integer>();
		Date anterior = new Date();
		for (String linha : log.getText().substring(antes).trim().split("\n")) {
			Date data = formato.parse(linha);
			// Starting from now, each date must be no earlier than the one before, so the listing
			// is in order and lies in the future.
			assertFalse(linha, data.before(anterior));
			Calendar c = Calendar.getInstance();
			c.setTime(data);
			assertTrue(linha, diasMarcados.contains(dias.get(c.get(Calendar.DAY_OF_WEEK) - 1)));
			assertEquals(linha, 0, c.get(Calendar.MINUTE));
			horas.add(c.get(Calendar.HOUR_OF_DAY));
			anterior = data;
		}
		return horas;
	}

	@Test
	public void monitorListsNextBackupsAndFollowsTheConfiguration() throws Exception {
		System.setProperty("registry.dir", registro.getRoot().getPath());
		dias = new ConfigBackupAction().getListDiasSemana();
		int hoje = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		// These are tomorrow and three days on, wrapping with % 7: on a Friday (index 5) they are
		// indexes 6 and 1. Today stays unticked.
		diasMarcados.add(dias.get((hoje + 1) % 7));
		diasMarcados.add(dias.get((hoje + 3) % 7));
		gravar("01:00", "22:00");

		TrayIconBackup.main(new String[0]);
		SwingUtilities.invokeAndWait(() -> {
		}); // o monitor se monta na fila de eventos: espera que termine
		// Finds the JFrame whose content pane holds a TextArea, which is the monitor's window and
		// its log.
		for (Frame f : Frame.getFrames()) {
			for (Component c : f instanceof JFrame ? ((JFrame) f).getContentPane().getComponents() : new Component[0]) {
				if (c instanceof TextArea) {
					janela = (JFrame) f;
					log = (TextArea) c;
				}
			}
		}
		assertTrue(log.getText().contains("Não existe Backup agendado para hoje...\n"));
		List<Integer> horas = proximosBackups();
		assertEquals(2, horas.size());
		assertTrue(horas.containsAll(Arrays.asList(1, 22)));

		clicar("Display");
		assertTrue(janela.isVisible());

		gravar("05:00", "22:00");
		// Waits up to about 15 seconds for the monitor to list the new 05:00 time.
		for (int i = 0; i < 15 && !horas.contains(5); i++) {
			Thread.sleep(1000);
			horas = proximosBackups();
		}
		assertEquals(2, horas.size());
		assertTrue(horas.containsAll(Arrays.asList(5, 22)));
	}
}
