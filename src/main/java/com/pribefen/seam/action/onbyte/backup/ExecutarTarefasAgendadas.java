/*
 * Runs a Firebird backup once a day on checked weekdays and writes progress to two AWT text areas.
 * iniciar builds the first start time from hora, minuto and segundo, creates a Timer and schedules
 * a TarefasDiarias task to repeat every 86400000 ms (24 × 60 × 60 × 1000, one day). On each firing
 * the task looks up today in diasSemanaCheckMap and, if checked, runs gbak. Its standard output
 * goes to logComands, and its errors and status lines go to log.
 */
package com.pribefen.seam.action.onbyte.backup;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecutarTarefasAgendadas {
	Timer timer; // Timer que dispara o evento agendado
    private int hora = 0;       // horário para iniciar a execução de tarefas
    private int minuto = 0;
    private int segundo = 0;
	private TextArea log;
	private TextArea logComands;
	String backupfileDataBase;
	String backupDir;
	private List<String> diasSemana;
	Map<String, Boolean> diasSemanaCheckMap = new HashMap<String, Boolean>();

	private TarefasDiarias tarefasDiarias;

	/**
	 * Each task run holds this lock, so two firings on one instance never run a backup at the same
	 * time.
	 */
	final Object lock = new Object();
	String horarioBackup = "";
	
	public ExecutarTarefasAgendadas(int hora, int minuto, int segundo, TextArea log, TextArea logComands, String backupDir, String backupfileDataBase, List<String> diasSemana,
			Map<String, Boolean> diasSemanaCheckMap) {
		super();
		this.hora = hora;
		this.minuto = minuto;
		this.segundo = segundo;
		this.log = log;
		this.logComands = logComands;
		this.backupDir = backupDir;
		this.backupfileDataBase = backupfileDataBase;
		this.diasSemana = diasSemana;
		this.diasSemanaCheckMap = diasSemanaCheckMap;
	}

	public void iniciar() {
		iniciar(false);
	}
	
    public void iniciar(boolean nextDay) {
    	// Only hour, minute and second are set, so the start time keeps the current milliseconds.
    	Calendar calendar = Calendar.getInstance();

    	calendar.set(Calendar.HOUR_OF_DAY, this.hora);
    	calendar.set(Calendar.MINUTE, this.minuto);
    	calendar.set(Calendar.SECOND, this.segundo);
    	
        if (nextDay) {
        	calendar.add(Calendar.DATE, 1);
        }    	
        Date time = calendar.getTime();
		timer = new Timer(); // gera um novo timer para verificar eventos
		tarefasDiarias = new TarefasDiarias();
		// as tarefas serão executadas conforme especificado: horario de início, e tempo de repetição (em milisegundos)
		timer.scheduleAtFixedRate(tarefasDiarias, time, 86400000L);
    }
    
    public void parar() {
    	// Throws NullPointerException if iniciar was never called, since timer is only assigned
    	// there.
    	timer.cancel();
    }
    
	// tarefa executada quando o evento agendado é disparado: gera o backup se o dia da semana estiver marcado
	class TarefasDiarias extends TimerTask {
		@Override
		public void run() {
			synchronized(lock) {
				GregorianCalendar gc = new GregorianCalendar();
	
				// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one indexes a
				// seven-entry list that starts with Sunday.
				String diaSemana = diasSemana.get(gc.get(Calendar.DAY_OF_WEEK)-1);
				// A day with no map entry counts as unchecked instead of failing on unboxing.
				if (diasSemanaCheckMap.get( diaSemana ) != null && diasSemanaCheckMap.get( diaSemana ) ) {
					SimpleDateFormat dateTimeFormat =  new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					// The 00 is literal text, so a run at hour 2 names its file with eight date
					// digits followed by "0002.gbk".
					SimpleDateFormat dateTimeFormatFile =  new SimpleDateFormat("yyyyMMdd00HH");
					log.append("Backup iniciado " +dateTimeFormat.format(new Date())+"\n");
					try {
						// The registry instance path is joined directly to "bin\gbak", so it must
						// end in a backslash.
						String[] comando = new String[] {
								Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, "Software\\Firebird Project\\Firebird Server\\Instances",
										"DefaultInstance") + "bin\\gbak",
								"-L", "-V",
								"localhost:" + backupfileDataBase,
								backupDir + "\\" + dateTimeFormatFile.format(new Date()) + ".gbk" };
						// Usuário e senha vão pelo ambiente (ISC_USER, ISC_PASSWORD), fora da linha de comando.
						ProcessBuilder processo = new ProcessBuilder(comando);
						processo.environment().put("ISC_USER", "SYSDBA");
						processo.environment().put("ISC_PASSWORD", "masterkey");
						Process gbak = processo.start();
						
						InputStream stdout = gbak.getInputStream();
						BufferedReader brCleanUp = new BufferedReader(new InputStreamReader(stdout));
						String line;
						while ((line = brCleanUp.readLine()) != null) {
							logComands.append(line+"\n");
						}
			
						brCleanUp.close();

						// Any line on standard error counts as failure; the exit code is never
						// checked.
						boolean erro = false;
						BufferedReader is = new BufferedReader(new InputStreamReader(gbak.getErrorStream()));
						while ((line = is.readLine()) != null) {
							erro = true;
							log.append(line+"\n");
						}
						is.close();

						if(!erro) {
							log.append("Backup gerado com Sucesso.\n");
						} else {
							log.append("Backup não foi gerado.\n");
						}
					} catch (IOException | Win32Exception e) {
						// A missing registry value or a failed process start lands here, and its
						// stack trace goes to log. The closing line is still written either way.
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						log.append(sw.toString()+"\n");
					}
	
					log.append("Backup Finalizado " + dateTimeFormat.format(new Date())+"\n");
				}
			}
		} // fim do método run
	}
	
    public TarefasDiarias getTarefasDiarias() {
		return tarefasDiarias;
	}

	public void setTarefasDiarias(TarefasDiarias tarefasDiarias) {
		this.tarefasDiarias = tarefasDiarias;
	}
}
