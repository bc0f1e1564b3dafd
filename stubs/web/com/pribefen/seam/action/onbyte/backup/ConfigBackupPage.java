// Stand-in for the web system's backup configuration page, which binds ConfigBackupAction:
// its checkboxes, its two fields and its button that calls gravar, then the message shown.
// Arguments: the backup folder, the database file, then the ticked weekdays and hours
// (for example: Segunda Sexta 02:00 13:00). What is not listed is unticked.
package com.pribefen.seam.action.onbyte.backup;

import java.util.Arrays;
import java.util.List;

public class ConfigBackupPage {

	public static void main(String[] args) {
		ConfigBackupAction page = new ConfigBackupAction();
		List<String> ticked = Arrays.asList(args);
		page.setBackupDir(args[0]);
		page.setFileDataBase(args[1]);
		for (String dia : page.getListDiasSemana()) {
			page.getDiasSemanaCheckMap().put(dia, ticked.contains(dia));
		}
		for (String horario : page.getHorarios()) {
			page.getHorariosCheckMap().put(horario, ticked.contains(horario));
		}
		page.gravar(null);
		System.out.println(page.getMessageRetornoAjax());
	}
}
