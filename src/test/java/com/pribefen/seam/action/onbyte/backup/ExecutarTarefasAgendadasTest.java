/*
 * Runs ExecutarTarefasAgendadas against a real Firebird database and gbak, with today's weekday
 * ticked so a backup starts at once. It checks what the run writes to its two log areas and to the
 * backup folder. backupDeHoje drives one run and waits for it to end. The tests vary the database
 * path and the registry's DefaultInstance entry, which points to gbak.
 */
package com.pribefen.seam.action.onbyte.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.awt.TextArea;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Needs .ci/hosts: the Firebird server, its sample database and the registry's DefaultInstance.
public class ExecutarTarefasAgendadasTest {
	private static final String BASE = "/var/lib/firebird/3.0/data/escola.fdb";

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * log receives progress and result messages; logComands receives gbak's own output, such as
	 * the tables it writes.
	 */
	private final TextArea log = new TextArea();
	private final TextArea logComands = new TextArea();

	// Hoje marcado e horário 00:00, já passado: o backup dispara de imediato.
	private void backupDeHoje(String base) throws InterruptedException {
		ConfigBackupAction config = new ConfigBackupAction();
		// DAY_OF_WEEK counts from 1 for Sunday, so on a Tuesday (3) this picks index 2 of the
		// weekday list.
		String hoje = config.getListDiasSemana().get(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
		config.getDiasSemanaCheckMap().put(hoje, true);
		ExecutarTarefasAgendadas tarefa = new ExecutarTarefasAgendadas(0, 0, 0, log, logComands,
				pasta.getRoot() + "/escola", base, config.getListDiasSemana(), config.getDiasSemanaCheckMap());
		tarefa.iniciar();
		// Polls 600 times at 100 ms, so for up to one minute, until the run logs its end.
		for (int i = 0; i < 600 && !log.getText().contains("Backup Finalizado"); i++) {
			Thread.sleep(100);
		}
		// The task is stopped before the assertions so the timer thread ends even when they fail.
		tarefa.parar();
		assertTrue(log.getText(), log.getText().startsWith("Backup iniciado"));
		assertTrue(log.getText(), log.getText().contains("Backup Finalizado"));
	}

	// Um teste que lê o registro de outra pasta volta ao registro de .ci/hosts.
	@After
	public void registroPadrao() {
		System.clearProperty("registry.dir");
	}

	@Test
	public void backupOfTheSampleDatabaseIsWritten() throws Exception {
		backupDeHoje(BASE);
		assertTrue(log.getText(), log.getText().contains("Backup gerado com Sucesso.\n"));
		assertTrue(logComands.getText(), logComands.getText().contains("writing table ALUNO"));
		// Matches a name made of escola, a literal backslash, twelve digits and .gbk, directly
		// inside the temporary folder.
		File[] arquivos = pasta.getRoot().listFiles((dir, nome) -> nome.matches("escola\\\\\\d{12}\\.gbk"));
		assertEquals(1, arquivos.length);
		assertTrue(arquivos[0].length() > 0);
	}

	@Test
	public void missingDatabaseGivesGbakErrors() throws Exception {
		backupDeHoje("/nao/existe.fdb");
		assertTrue(log.getText(), log.getText().contains("gbak: ERROR"));
		assertTrue(log.getText(), log.getText().contains("Backup não foi gerado.\n"));
	}

	@Test
	public void passwordStaysOffGbaksCommandLine() throws Exception {
		// DefaultInstance aponta para um gbak que anota seus argumentos e chama o gbak de verdade.
		System.setProperty("registry.dir", pasta.newFolder("registro").getPath());
		String chave = "Software\\Firebird Project\\Firebird Server\\Instances";
		File instancia = pasta.newFolder("instancia");
		File argumentos = new File(instancia, "argumentos");
		File gbak = new File(instancia, "bin\\gbak");
		// The key must exist first, because setting a value under a missing key throws
		// Win32Exception.
		Advapi32Util.registryCreateKey(WinReg.HKEY_LOCAL_MACHINE, chave);
		Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, chave, "DefaultInstance", instancia + "/");
		// The script writes each argument to argumentos, then runs the gbak found on PATH with the
		// same arguments.
		Files.write(gbak.toPath(), ("#!/bin/sh\nprintf '%s ' \"$@\" > '" + argumentos + "'\nexec gbak \"$@\"\n").getBytes());
		gbak.setExecutable(true);
		backupDeHoje(BASE);
		assertTrue(log.getText(), log.getText().contains("Backup gerado com Sucesso.\n"));
		String linha = new String(Files.readAllBytes(argumentos.toPath()));
		assertFalse(linha, linha.contains("masterkey"));
	}

	@Test
	public void missingDefaultInstanceIsLoggedAndTheRunEnds() throws Exception {
		// An empty registry has no DefaultInstance, so reading it throws Win32Exception; the run
		// must log that and still finish.
		System.setProperty("registry.dir", pasta.newFolder("vazio").getPath());
		backupDeHoje(BASE);
		assertTrue(log.getText(), log.getText().contains("Win32Exception"));
	}
}
