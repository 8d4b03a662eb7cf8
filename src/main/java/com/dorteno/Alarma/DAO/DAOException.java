/*
 * A checked exception with no fields or message, only a fixed serialization id.
 */
package com.dorteno.Alarma.DAO;

public class DAOException extends Exception {
	private static final long serialVersionUID = -8938721236008599143L;
}
