/*
 * Checks that ConfigBackupAction keeps its settings from one instance to the next: one page sets
 * the folders, days and hours and calls gravar, and a fresh page must show the same values.
 * Without a backup folder, gravar must report an error instead.
 */
package com.pribefen.seam.action.onbyte.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigBackupActionTest {
	@Rule
	public TemporaryFolder registro = new TemporaryFolder();

	@Before
	public void usaRegistroProprio() {
		// Each test starts with an empty registry in its own temporary folder, since the registry
		// classes read registry.dir at every call.
		System.setProperty("registry.dir", registro.getRoot().getPath());
	}

	@Test
	public void savedConfigurationIsReadBack() {
		List<String> dias = Arrays.asList("Terça", "Sábado");
		List<String> horarios = Arrays.asList("02:00", "13:00");
		ConfigBackupAction pagina = new ConfigBackupAction();
		pagina.setBackupDir("/backups/escola");
		pagina.setFileDataBase("/dados/escola.fdb");
		for (String dia : dias) {
			pagina.getDiasSemanaCheckMap().put(dia, true);
		}
		for (String horario : horarios) {
			pagina.getHorariosCheckMap().put(horario, true);
		}
		pagina.gravar(null);
		assertEquals("Gravado com Sucesso", pagina.getMessageRetornoAjax());

		ConfigBackupAction lida = new ConfigBackupAction();
		assertEquals("/backups/escola", lida.getBackupDir());
		assertEquals("/dados/escola.fdb", lida.getFileDataBase());
		for (String dia : lida.getListDiasSemana()) {
			// The comparison is boxed, so an unticked day must map to false; a missing entry gives
			// null and fails.
			assertEquals(dia, dias.contains(dia), lida.getDiasSemanaCheckMap().get(dia));
		}
		// Every one of the 24 hour entries must be present, ticked or not.
		assertEquals(24, lida.getHorariosCheckMap().size());
		for (String horario : lida.getHorarios()) {
			assertEquals(horario, horarios.contains(horario), lida.getHorariosCheckMap().get(horario));
		}
	}

	@Test
	public void savingWithoutBackupFolderGivesAnError() {
		ConfigBackupAction pagina = new ConfigBackupAction();
		pagina.setFileDataBase("/dados/escola.fdb");
		pagina.gravar(null);
		assertTrue(pagina.getMessageRetornoAjax(), pagina.getMessageRetornoAjax().startsWith("Erro:"));
	}
}
