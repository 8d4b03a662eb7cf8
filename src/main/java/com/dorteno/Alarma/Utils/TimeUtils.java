package com.dorteno.Alarma.Utils;

import android.content.res.Resources;

import com.dorteno.Alarma.AlarmSetup.Alarm;
import com.dorteno.Alarma.DAO.DBAdapter;
import com.dorteno.Alarma.MainActivity;
import com.dorteno.Alarma.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Esta clase contiene funciones que permiten obtener informacion acerca de que dia y hora es, que dias quedan de margen para la siguiente alarma y chequear si una alarma ya debe sonar.
 */

public class TimeUtils {
	
	/** El TimeZone del dispositivo */
	private static TimeZone timeZone = TimeZone.getDefault();
	
	/**
	 * Only hour and minute reach the parser, so the result falls on the formatter's base day.
	 * Comparisons of getTime() against it therefore measure time of day, to the minute.
	 */
	public static Date getCurrentFullTime(){
		return textToTime(getCurrentHourText(), getCurrentMinutesText(), getCurrentSecondsText());
	}
	
	/**
	 * A new SimpleDateFormat is built per call because the class is not thread-safe. The device
	 * zone is applied so the text matches the local wall clock.
	 */
	public static String getCurrentFullTimeText(){
		Date date = new Date();
		DateFormat df = new SimpleDateFormat("HH:mm:ss");
		df.setTimeZone(timeZone);
		
		return df.format(date);
	}
	
	public static String getCurrentHourText(){
		Date date = new Date();
		DateFormat df = new SimpleDateFormat("HH");
		df.setTimeZone(timeZone);
		
		return df.format(date);
	}
	
	public static String getCurrentMinutesText(){
		Date date = new Date();
		DateFormat df = new SimpleDateFormat("mm");
		df.setTimeZone(timeZone);
		
		return df.format(date);
	}
	
	public static String getCurrentSecondsText(){
		Date date = new Date();
		DateFormat df = new SimpleDateFormat("ss");
		df.setTimeZone(timeZone);
		
		return df.format(date);
	}
	
	/**
	 * Concatenates seconds and millis into one number of milliseconds into the current minute. At
	 * 07 s 345 ms this gives "07" + "345" = "07345", which parses to 7345.
	 */
	public static String getCurrentMilisecondsText(){
		Date date = new Date();
		DateFormat df = new SimpleDateFormat("ss"); //Por defecto prestaremos atencion a los segundos
		DateFormat msdf = new SimpleDateFormat("SSS"); //Por defecto prestaremos atencion a los milisegundos
		df.setTimeZone(timeZone);
		msdf.setTimeZone(timeZone);
		
		return df.format(date) + msdf.format(date);
	}
	
	/**
	 * The format/parse round trip uses the same zone, so the instant is unchanged. Calendar
	 * numbers days 1 = Sunday to 7 = Saturday. If parsing fails, the calendar keeps the current
	 * time.
	 */
	public static int getWeekDay(){
		Date utilDate = new Date();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		df.setTimeZone(timeZone);
		
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(df.parse(df.format(utilDate)));
			
		} catch (ParseException e) {e.printStackTrace();}

		return calendar.get(Calendar.DAY_OF_WEEK);
	}
	
	/**
	* Asumiendo que ya ocurrio el segundo 0, esta funcion devuelve la cantidad en milisegundos que
	* faltan para el segundo 0 del siguiente minuto.
	* 
	* @return	Cantidad de milisegundos que faltan para que comienze el siguiente minuto.
	*/
	public static int getMilisecondsToZero(){
		// With the example above, 60000 - 7345 = 52655 ms remain until the next minute starts.
		return 60000 - Integer.parseInt(getCurrentMilisecondsText());	//La cantidad de milisegundos que faltan para el proximo segundo 0.
	}
	
	public static Date textToTime(String sHour, String sMin){
		Date date = new Date();
		//Notar que si el parseo falla, se devuelve la fecha y hora actuales.
		
		try {
			DateFormat df = new SimpleDateFormat("HH:mm");
			df.setTimeZone(timeZone);
			date = df.parse(sHour + ":" + sMin);
			
		} catch (ParseException e) { }
		
		return date;
	}
	
	public static Date textToTime(String sHour, String sMin, String sSec){
		Date date = new Date();
		//Notar que si el parseo falla, se devuelve la fecha y hora actuales.
		//El formato solo toma horas y minutos, los segundos se ignoran.
		
		try {
			DateFormat df = new SimpleDateFormat("HH:mm");
			df.setTimeZone(timeZone);
			date = df.parse(sHour + ":" + sMin + ":" + sSec);
			
		} catch (ParseException e) { }
		
		return date;
	}
	
	public static String pad(int c) {
		if (c >= 10)	return String.valueOf(c);
		else			return "0" + String.valueOf(c);
	}
	
	public static String getHourText(Date time){
		DateFormat df = new SimpleDateFormat("HH");
		df.setTimeZone(timeZone);
		return df.format(time);
	}
	
	public static String getMinutesText(Date time){
		DateFormat df = new SimpleDateFormat("mm");
		df.setTimeZone(timeZone);
		return df.format(time);
	}
	
	
	
	
	
	
	/**
	* Esta funcion devuelve el tiempo hasta que suena la siguiente alarma realizando el calculo a partir del tiempo actual.
	* Si la alarma tiene un toque extra activo, se usa el dia y la hora del toque extra.
	* 
	* 
	* @param	myAlarm				Una instancia de Alarm.
	* @param	imCall				Si es true, el formato de salida es "dias,horas,minutos,toqueExtra" separado por comas.
	* 								Si es false, devuelve el string legible (ej. "1d 2h 3m").
	* 
	* @return	timeleft			El string con el tiempo hasta la siguiente alarma.
	* 
	*/
	public static String timeLeft(Alarm myAlarm, boolean imCall){
		
		// currentDay and alarmDay share the Calendar numbering, so the three branches compare them
		// directly.
		int currentDay = getWeekDay();//Durante todo el calculo el primer dia de la semana es el Domingo, el segundo el Lunes, ..., el septimo el Sabado.
		
		int alarmDay;
		Date time;
		boolean extraTimeAlarmFlag = false; //Indica si la alarma es un toque extra en el formato de string devuelto
		
		int	utilTimeInMin, utilAlarmTimeInMin,
			daysOfTheWeek = 0, hoursTmpResult = 0, minutesTmpResult = 0;
		
		
		
		//A partir de saber si la alarma es un toque extra o no, se pone manos a la obra:
		
		if(myAlarm.isExtraTimeActive()){	extraTimeAlarmFlag = true;
											alarmDay = myAlarm.getNextExtraTimeAlarmDay();
											time = myAlarm.getExtraTime();
		} else {							alarmDay = myAlarm.getNextAlarmDay();
											time = myAlarm.getTime();
		}
		
		
		// CASO : La siguiente ocurrencia de la alarma no es hoy

		if(currentDay < alarmDay){
			//Calcular tiempo hasta la siguiente alarma:
				//tiempo que falta hasta la medianoche de hoy,
				//mas el tiempo desde la medianoche del dia de la alarma hasta que suena,
				//mas los dias completos intermedios.
			
				utilTimeInMin =		(24*60 - (Integer.parseInt(getCurrentHourText())*60 + Integer.parseInt(getCurrentMinutesText())));
				utilAlarmTimeInMin = (Integer.parseInt(getHourText(time))*60 + Integer.parseInt(getMinutesText(time)));
				
				// Full days strictly between today and the alarm day, plus a carried day when the
				// two partial spans reach 24 h. At Monday (2) 22:30 with an alarm on Wednesday (4)
				// 07:15: 90 + 435 = 525 min. That gives 4 - 3 + 0 = 1 day, then 525 = 8 h 45 m.
				daysOfTheWeek = 	(alarmDay - (currentDay+1))
									+
									((utilTimeInMin + utilAlarmTimeInMin) / (24*60)); 
				
				// The modulo keeps only what is left after the carried day. At 00:00 with an alarm
				// at 00:00, 1440 + 0 carries one day and leaves 0 h 0 m.
				hoursTmpResult = (utilTimeInMin + utilAlarmTimeInMin) % (24*60);
				minutesTmpResult = hoursTmpResult % 60;
				hoursTmpResult /= 60;
		
		// CASO : La siguiente ocurrencia de la alarma es hoy, más tarde.
		
		} else if (currentDay == alarmDay){
			//Calcular tiempo hasta la siguiente alarma
			utilTimeInMin = 0;
			utilAlarmTimeInMin = 0;
			
			//Comparar
			if (getCurrentFullTime().getTime() <= time.getTime()){
				//Calcular la diferencia de horas y minutos entre ahora y la alarma de hoy.
				
				hoursTmpResult = 	(Integer.parseInt(getHourText(time))*60 + Integer.parseInt(getMinutesText(time))) 
									-
									(Integer.parseInt(getCurrentHourText())*60 + Integer.parseInt(getCurrentMinutesText()));
				
				minutesTmpResult = hoursTmpResult % 60;
				hoursTmpResult /= 60;
				
			// CASO : La siguiente ocurrencia de la alarma es hoy, pero más temprano: sonará la semana próxima porque ya pasó en el dia de hoy.
			//						Se toma el tiempo hasta que llegue la semana proxima
			//						como
			//						tiempo hasta la proxima medianoche +
			//						tiempo desde la proxima medianoche hasta que suene la alarma de la semana proxima:

			} else {
				utilTimeInMin = 24*60 - (Integer.parseInt(getCurrentHourText())*60 + Integer.parseInt(getCurrentMinutesText()));
				utilAlarmTimeInMin = (Integer.parseInt(getHourText(time))*60 + Integer.parseInt(getMinutesText(time)));
				// Six full days between today and the same weekday next week. At Tuesday 10:00
				// with an alarm on Tuesday at 08:00: 840 + 480 = 1320 gives 6 d 22 h 0 m.
				daysOfTheWeek = 	6 //Cantidad de dias completos hasta el dia de la alarma de la proxima semana = 6
									+
									((utilTimeInMin + utilAlarmTimeInMin) / (24*60));
				
				hoursTmpResult = (utilTimeInMin + utilAlarmTimeInMin) % (24*60);
				minutesTmpResult = hoursTmpResult % 60;
				hoursTmpResult /= 60;
			}
		
		
		// CASO : alarmDay < currentDay
		} else { //currentDay > alarmDay
			//Calcular tiempo hasta la siguiente alarma
			utilTimeInMin = 0;
			utilAlarmTimeInMin = 0;
			
				//Calcular el tiempo para la ocurrencia de la proxima semana

				utilTimeInMin = 	24*60 - (Integer.parseInt(getCurrentHourText())*60 + Integer.parseInt(getCurrentMinutesText())); //Cantidad de minutos que faltan para la medianoche de hoy
				
				utilAlarmTimeInMin = (Integer.parseInt(getHourText(time))*60 + Integer.parseInt(getMinutesText(time)));
				
				// At Friday (6) 20:00 with an alarm on Monday (2) 07:00: 1 + 1 days, and 240 + 420
				// = 660 min. The result is 2 d 11 h.
				daysOfTheWeek = 	(7 - currentDay)	//Cantidad de dias que quedan de la semana actual
									+
									(alarmDay - 1)		//Cantidad de dias transcurridos de la proxima semana
									+
									((utilTimeInMin + utilAlarmTimeInMin) / (24*60));
				
				hoursTmpResult = (utilTimeInMin + utilAlarmTimeInMin) % (24*60);
				minutesTmpResult = hoursTmpResult % 60;
				hoursTmpResult /= 60;
		}
		
		StringBuilder timeleft = new StringBuilder("");
		
		// This comma form is parsed by getNearestAlarm and alarm1IsSonnerThanAlarm2, which index
		// fields 0 to 3. Field order and count must stay "days,hours,minutes,flag", for example
		// "1,8,45,0".
		if (imCall){
			timeleft
			.append(daysOfTheWeek).append(",")				//Dias
			.append(hoursTmpResult).append(",")				//Horas
			.append(minutesTmpResult);						//Minutos
			
			if (extraTimeAlarmFlag){	timeleft.append(","); timeleft.append(1); //Alarma extra
			} else {					timeleft.append(","); timeleft.append(0); //Tiempo alarma normal
			}
		}
		else{
			// Zero parts are omitted. When the alarm time equals the current minute, the result is
			// an empty string.
			if (daysOfTheWeek>0)		timeleft.append(daysOfTheWeek).append("d ");	//Dias
			if (hoursTmpResult>0)		timeleft.append(hoursTmpResult).append("h ");	//Horas
			if (minutesTmpResult>0)		timeleft.append(minutesTmpResult).append("m");	//Minutos
		}
		
		return timeleft.toString();
	}
	
	
	
	/*
	 * Todos los chequear alarmas
	 * */
	
	/**
	* Dada la base de datos, chequea si la combinacion de hora y minutos actuales coincide con el tiempo en que la alarma activa mas cercana deberia sonar.
	* 
	* @param  dba
	* 
	* @return true si la alarma debe sonar, false en caso contrario.
	* 
	*/
	public static boolean checkAlarm(DBAdapter dba){		
		// Matching is by hour and minute text only, so this stays true for the whole matching
		// minute. A NotFoundException from the lookup means there is no candidate alarm, and the
		// result is false.
		boolean toRet = true;
		try {
			int alarmId = TimeUtils.getNearestAlarm(dba, Constants.ACTIVE_ALARMS_ONLY, -1);
			Alarm myAlarm = DBAdapter.getAlarm(dba, alarmId);

			if (myAlarm.isExtraTimeActive()){
				if (!myAlarm.getExtraTimeHourText().equals(TimeUtils.getCurrentHourText()) || !myAlarm.getExtraTimeMinutesText().equals(TimeUtils.getCurrentMinutesText()))
					toRet = false;
			} else
				if (!myAlarm.isAlarmSetForToday() || !myAlarm.getAlarmHourText().equals(TimeUtils.getCurrentHourText()) || !myAlarm.getAlarmMinutesText().equals(TimeUtils.getCurrentMinutesText()))
					toRet = false;
		} catch (Resources.NotFoundException e) {
			toRet = false;
		}
		
		return toRet;
	}
	
	
	/**
	* Chequea si la combinacion de hora y minutos actuales coincide con el tiempo que la alarma con la ID dada deberia sonar.
	* 
	* @param  dba
	* @param  alarmId
	* 
	* @return true si la alarma debe sonar, false en caso contrario.
	* 
	*/
	public static boolean checkAlarm(DBAdapter dba, int alarmId){		
		boolean toRet = true;
		try {	
			Alarm myAlarm = DBAdapter.getAlarm(dba, alarmId);

			if (myAlarm.isExtraTimeActive()){
				if (!myAlarm.getExtraTimeHourText().equals(TimeUtils.getCurrentHourText()) || !myAlarm.getExtraTimeMinutesText().equals(TimeUtils.getCurrentMinutesText()))
					toRet = false;
			} else
				if (!myAlarm.isAlarmSetForToday() || !myAlarm.getAlarmHourText().equals(TimeUtils.getCurrentHourText()) || !myAlarm.getAlarmMinutesText().equals(TimeUtils.getCurrentMinutesText()))
					toRet = false;
		} catch (Resources.NotFoundException e) {
			toRet = false;
		}
		
		return toRet;
	}
	
	
	
	
	/**
	* Esta funcion devuelve la ID de la alarma a la que le corresponde sonar antes que las demas, a partir de la hora y minutos actuales.
	* 
	* @param dba
	* @param whichAlarm	Opciones: ACTIVE_ALARMS_ONLY, INACTIVE_ALARMS_ONLY, ALL_ALARM.
	* @param discardThisAlarmNumber		Si esta ID es igual a un valor de la lista de IDs de alarma tomadas en cuenta, esta sera descartada.
	* 									
	* 
	* @return El ID de la alarma mas cercana.
	* @throws Resources.NotFoundException si no hay alarmas o ninguna cumple la condicion.
	* 
	*/
	public static int getNearestAlarm(DBAdapter dba, String whichAlarm, int discardThisAlarmNumber) throws Resources.NotFoundException{

		// 99 is a sentinel above any value timeLeft can produce (at most 7 days, 23 h, 59 m), so
		// the first alarm checked always replaces it.
		int nearestAlarmFrontierDays = 99;
		int nearestAlarmFrontierHours = 99;
		int nearestAlarmFrontierMinutes = 99;
		int nearestAlarmFrontierExtraTimeAlarmFlag = 0;
		int nearestAlarmId = -1;
		
		String[] timeLeftAsStringArray = null;
		

		String condition;
		// This counts every stored alarm before any filtering. An empty filtered result is caught
		// by the -1 check at the end instead.
		if (DBAdapter.getAlarmCount(dba) == 0){throw new Resources.NotFoundException();} //Si no hay alarmas de momento
		

		ArrayList<Alarm> alarmsList = null;
		
		if (whichAlarm.equals(Constants.ACTIVE_ALARMS_ONLY)){
			// The discarded ID is an int concatenated into the condition, and -1 is what
			// checkAlarm passes.
			condition = "id <> " + discardThisAlarmNumber;		condition += " AND onOff = 1";
			alarmsList = DBAdapter.getAlarms(dba, condition);
		} else if (whichAlarm.equals(Constants.INACTIVE_ALARMS_ONLY)){
			condition = "id <> " + discardThisAlarmNumber;		condition += " AND onOff = 0";		
			alarmsList = DBAdapter.getAlarms(dba, condition);
		} else if (whichAlarm.equals(Constants.ALL_ALARM)){
			condition = "id <> " + discardThisAlarmNumber;
			alarmsList = DBAdapter.getAlarms(dba, condition);
		}
		
		for (Alarm myAlarm : alarmsList) {
			timeLeftAsStringArray = timeLeft(myAlarm, true).split(",");
			if (timeLeftAsStringArray!=null){
				// The comparison runs in order days, then hours, then minutes, then flag. On a
				// full tie the extra-time alarm wins. Otherwise the alarm found first is kept.
				if ((Integer.parseInt(timeLeftAsStringArray[0]) < nearestAlarmFrontierDays)

						||
						(Integer.parseInt(timeLeftAsStringArray[0]) == nearestAlarmFrontierDays
						 &&
						 Integer.parseInt(timeLeftAsStringArray[1]) < nearestAlarmFrontierHours)

						||
						(Integer.parseInt(timeLeftAsStringArray[0]) == nearestAlarmFrontierDays
						 &&
						 Integer.parseInt(timeLeftAsStringArray[1]) == nearestAlarmFrontierHours
						 &&
						 Integer.parseInt(timeLeftAsStringArray[2]) < nearestAlarmFrontierMinutes)
						
						
						||
						(Integer.parseInt(timeLeftAsStringArray[0]) == nearestAlarmFrontierDays
						 &&
						 Integer.parseInt(timeLeftAsStringArray[1]) == nearestAlarmFrontierHours
						 &&
						 Integer.parseInt(timeLeftAsStringArray[2]) == nearestAlarmFrontierMinutes
						 &&
						 Integer.parseInt(timeLeftAsStringArray[3]) > nearestAlarmFrontierExtraTimeAlarmFlag)) //A igual tiempo, se prefiere el toque extra.
				{
					nearestAlarmFrontierDays = Integer.parseInt(timeLeftAsStringArray[0]);
					nearestAlarmFrontierHours = Integer.parseInt(timeLeftAsStringArray[1]);
					nearestAlarmFrontierMinutes = Integer.parseInt(timeLeftAsStringArray[2]);
					nearestAlarmFrontierExtraTimeAlarmFlag = Integer.parseInt(timeLeftAsStringArray[3]);
					nearestAlarmId = myAlarm.getId();
				}
			}
		}
		
		
		// nearestAlarmId stays -1 only when the filtered list produced no candidate.
		if (nearestAlarmId == -1)	throw new Resources.NotFoundException();
		else						return nearestAlarmId;
	}

	
	
	/**
	 * The extra-time flag is ignored here, so equal remaining times return false.
	 */
	public static boolean alarm1IsSonnerThanAlarm2(Alarm alarm1, Alarm alarm2){
		String[] alarmRingFrontier1 = timeLeft(alarm1, true).split(",");
		String[] alarmRingFrontier2 = timeLeft(alarm2, true).split(",");
		
		boolean ret = (Integer.parseInt(alarmRingFrontier1[0]) < Integer.parseInt(alarmRingFrontier2[0]))
						||
						(Integer.parseInt(alarmRingFrontier1[0]) == Integer.parseInt(alarmRingFrontier2[0])
						 &&
						 Integer.parseInt(alarmRingFrontier1[1]) < Integer.parseInt(alarmRingFrontier2[1]))
						 
						||(Integer.parseInt(alarmRingFrontier1[0]) == Integer.parseInt(alarmRingFrontier2[0])
						   &&
						   Integer.parseInt(alarmRingFrontier1[1]) == Integer.parseInt(alarmRingFrontier2[1])
						   &&
						   Integer.parseInt(alarmRingFrontier1[2]) < Integer.parseInt(alarmRingFrontier2[2]));
		
		return ret;
	}
	

	/**
	 * This returns true only when myAlarm's extra time collides with the regular time and day of
	 * another alarm that is on. In that case myAlarm loses its extra time and is switched off. The
	 * loop stops at the first collision of either kind.
	 */
	public static boolean									isMyExtraTimeRepeated(DBAdapter dba, Alarm myAlarm){
		
		ArrayList<Alarm> alarmsList = DBAdapter.getAlarms(dba, null);

		boolean ret = false;
		
		for (Alarm oAlarm : alarmsList){
			if (oAlarm.getId() == myAlarm.getId()) continue;
			
			if (myAlarm.getExtraTime() != null && myAlarm.getExtraTime().getTime()!=0
				&& oAlarm.isOnOff()
				&&
				myAlarm.getExtraTime().getTime() == oAlarm.getTime().getTime()
				&&
				myAlarm.getNextExtraTimeAlarmDay() == oAlarm.getNextAlarmDay()){
				
				myAlarm.setExtraTime(null);
				myAlarm.setExtraDay(0);
				myAlarm.setOnOff(false); //Tambien apagar la alarma cuyo horario extra coincide con el horario de otra alarma
				DBAdapter.updateAlarm(dba, myAlarm);
				ret = true;
				break;
				
			} if (myAlarm.getExtraTime() != null && myAlarm.getExtraTime().getTime()!=0
				  && oAlarm.getExtraTime() != null && oAlarm.getExtraTime().getTime()!=0
				  &&
				  myAlarm.getExtraTime().getTime() == oAlarm.getExtraTime().getTime()
				  &&
				  myAlarm.getNextExtraTimeAlarmDay() == oAlarm.getNextExtraTimeAlarmDay()){
				// When the two extra times coincide, the other alarm is cleared and switched off
				// instead. The result stays false because myAlarm is kept.
				oAlarm.setExtraTime(null);
				oAlarm.setExtraDay(0);
				oAlarm.setOnOff(false); //Tambien apagar la alarma que tenga al horario extra coincidiendo con el horario de la que se esta creando/editando
				DBAdapter.updateAlarm(dba, oAlarm);
				break;
			}
		}
		
		
		return ret;
	}

	/**
	 * Unlike isMyExtraTimeRepeated, this does not stop at the first match. Every other alarm whose
	 * extra time lands on myAlarm's regular time and day loses it, and those alarms stay on.
	 */
	public static void					cleanDuplicatedExtraTimeAlarms(DBAdapter dba, Alarm myAlarm){
		
		ArrayList<Alarm> alarmsList = DBAdapter.getAlarms(dba, null);
		
		for (Alarm oAlarm : alarmsList){
			if (oAlarm.getId() == myAlarm.getId()) continue;
			if (oAlarm.getExtraTime() != null && oAlarm.getExtraTime().getTime()!=0
				&&
				myAlarm.getTime().getTime() == oAlarm.getExtraTime().getTime()
				&&
				myAlarm.getNextAlarmDay() == oAlarm.getNextExtraTimeAlarmDay()){
				oAlarm.setExtraTime(null);
				oAlarm.setExtraDay(0);
				DBAdapter.updateAlarm(dba, oAlarm);
			}
		}
	}
	
	/**
	 * Each alarm is written back separately, so a failure part way leaves earlier ones already
	 * switched off.
	 */
	public static void switchAllAlarmsOff(DBAdapter dba){
		ArrayList<Alarm> alarmsList = DBAdapter.getAlarms(dba, null);

		for (Alarm oAlarm : alarmsList){
			oAlarm.setExtraDay(0);
			oAlarm.setExtraTime(null);
			oAlarm.setOnOff(false);
			DBAdapter.updateAlarm(dba, oAlarm);
		}
	}
	
	
	
	/**
	 * Uses Calendar numbering. Any value other than 1 to 6, including 0 or 8, maps to Saturday.
	 * Needs MainActivity.AlarmActivity to be set.
	 */
	public static String dayNumber2String(int day){
		if (day == 1) return MainActivity.AlarmActivity.getString(R.string.Sunday);
		else if (day == 2) return MainActivity.AlarmActivity.getString(R.string.Monday);
		else if (day == 3) return MainActivity.AlarmActivity.getString(R.string.Tuesday);
		else if (day == 4) return MainActivity.AlarmActivity.getString(R.string.Wednesday);
		else if (day == 5) return MainActivity.AlarmActivity.getString(R.string.Thursday);
		else if (day == 6) return MainActivity.AlarmActivity.getString(R.string.Friday);
		else return MainActivity.AlarmActivity.getString(R.string.Saturday);
	}
	
}
