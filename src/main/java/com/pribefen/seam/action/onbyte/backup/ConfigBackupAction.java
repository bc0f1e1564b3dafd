/*
 * Loads and saves a backup schedule kept in the Windows registry under
 * HKEY_LOCAL_MACHINE\Software\FireBackup, as a Seam request-scoped bean. The constructor builds
 * two ordered label lists (seven weekdays, twenty-four hourly slots) and fills a check map for
 * each from DWORD values, plus the backup directory and database path from string values. A page
 * edits these through the getters and setters, and gravar writes everything back and reports the
 * result in messageRetornoAjax.
 */
package com.pribefen.seam.action.onbyte.backup;

import com.pribefen.util.Erros;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.RequestScoped;
import javax.faces.event.ActionEvent;

import org.jboss.seam.annotations.Name;

@Name("configBackupAction")
@RequestScoped
public class ConfigBackupAction implements Serializable {
	private static final long serialVersionUID = 1L;

	private String fileDataBase;
	private String backupDir;
	private List<String> diasSemana;
	/**
	 * Keyed by the weekday names; a value is true only when the matching registry DWORD equals 1.
	 */
	private Map<String, Boolean> diasSemanaCheckMap = new HashMap<String, Boolean>();
	private List<String> horarios;
	private Map<String, Boolean> horariosCheckMap = new HashMap<String, Boolean>();
	private String messageRetornoAjax = "";

	public ConfigBackupAction() {

		diasSemana = new ArrayList<String>();
		// Sunday comes first, matching Calendar.DAY_OF_WEEK minus one. The names are also the
		// registry value names, so renaming one orphans its stored setting.
		diasSemana.add("Domingo");
		diasSemana.add("Segunda");
		diasSemana.add("Terça");
		diasSemana.add("Quarta");
		diasSemana.add("Quinta");
		diasSemana.add("Sexta");
		diasSemana.add("Sábado");

		for (String item : diasSemana) {
			// Defaults to false. A missing key, a missing value or any read error is swallowed, so
			// the box shows as unchecked.
			Boolean vBoolean = false;
			try {
				if (Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, "Software\\FireBackup", item) == 1) {
					vBoolean = true;
				}
			} catch (Exception er) {
			}
			diasSemanaCheckMap.put(item, vBoolean);
		}

		horarios = new ArrayList<String>();
		for (int i = 0; i < 24; i++) {
			// For i = 7, %02d gives "07", so the label is "07:00". It is also the value name under
			// the Horarios subkey.
			horarios.add(String.format("%02d", i) + ":00");
			Boolean vBoolean = false;
			try {
				if (Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, "Software\\FireBackup\\Horarios", horarios.get(i)) == 1) {
					vBoolean = true;
				}
			} catch (Exception er) {
			}
			horariosCheckMap.put(horarios.get(i), vBoolean);
		}

		// Both strings stay null when the key or value is absent, so a first run shows empty
		// fields.
		if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, "Software\\FireBackup")) {
			if (Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, "Software\\FireBackup", "BackupDir")) {
				backupDir = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, "Software\\FireBackup", "BackupDir");
			}
			if (Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, "Software\\FireBackup", "Base")) {
				fileDataBase = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, "Software\\FireBackup", "Base");
			}
		}

	}

	public List<String> getListDiasSemana() {
		return diasSemana;
	}

	public String getFileDataBase() {
		return fileDataBase;
	}

	public void setFileDataBase(String fileDataBase) {
		this.fileDataBase = fileDataBase;
	}

	public String getBackupDir() {
		return backupDir;
	}

	public void setBackupDir(String backupDir) {
		this.backupDir = backupDir;
	}

	public List<String> getHorarios() {
		return horarios;
	}

	public Map<String, Boolean> getDiasSemanaCheckMap() {
		return diasSemanaCheckMap;
	}

	public Map<String, Boolean> getHorariosCheckMap() {
		return horariosCheckMap;
	}

	/**
	 * Creates the main key if needed and stores both strings, then writes 1 or 0 for every
	 * weekday, then does the same for each hour under Horarios. An exception stops the remaining
	 * writes but keeps the earlier ones. A null map value also fails here through unboxing, and
	 * either way the message becomes "Erro:" plus the exception text.
	 */
	public void gravar(ActionEvent event) {
		messageRetornoAjax = "";
		try {
			if (!Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, "Software\\FireBackup")) {
				Advapi32Util.registryCreateKey(WinReg.HKEY_LOCAL_MACHINE, "Software\\FireBackup");
			}
			Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, "Software\\FireBackup", "BackupDir", backupDir);
			Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, "Software\\FireBackup", "Base", fileDataBase);
			for (Map.Entry<String, Boolean> entry : diasSemanaCheckMap.entrySet()) {
				if (entry.getValue()) {
					Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, "Software\\FireBackup", entry.getKey(), 1);
				} else {
					Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, "Software\\FireBackup", entry.getKey(), 0);
				}
			}

			if (!Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, "Software\\FireBackup\\Horarios")) {
				Advapi32Util.registryCreateKey(WinReg.HKEY_LOCAL_MACHINE, "Software\\FireBackup\\Horarios");
			}
			for (Map.Entry<String, Boolean> entry : horariosCheckMap.entrySet()) {
				if (entry.getValue()) {
					Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, "Software\\FireBackup\\Horarios", entry.getKey(), 1);
				} else {
					Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, "Software\\FireBackup\\Horarios", entry.getKey(), 0);
				}
			}
			messageRetornoAjax = "Gravado com Sucesso";
		} catch (Exception e) {
			messageRetornoAjax = "Erro:" + Erros.getMessage(e);
			e.printStackTrace();
		}
	}

	public String getMessageRetornoAjax() {
		return messageRetornoAjax;
	}

	public void setMessageRetornoAjax(String messageRetornoAjax) {
		this.messageRetornoAjax = messageRetornoAjax;
	}
}
