package com.pribefen.util;

public class Erros {

	// Mensagem legível da exceção: a sua, a da causa, ou o nome da classe.
	public static String getMessage(Exception e) {
		if (e.getMessage() != null) {
			return e.getMessage();
		}
		if (e.getCause() != null && e.getCause().getMessage() != null) {
			return e.getCause().getMessage();
		}
		// Never null: the class name is the last resort.
		return e.getClass().getName();
	}
}
