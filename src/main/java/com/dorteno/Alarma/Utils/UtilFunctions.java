package com.dorteno.Alarma.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dorteno.Alarma.MainActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UtilFunctions { 
	
// ------------------------------- VARIOS -----------------------------------------------------------
// --------------------------------------------------------------------------------------------------

	public static String[] ObjectArray2StringArray(Object[] myArray){
		// The cast throws ClassCastException on any non-String element, while null elements pass
		// through unchanged. A null array throws before anything is copied.
		int arrayLength = myArray.length;
		String[] myStringArray = new String[arrayLength];
		
		for (int i = 0; i < arrayLength; i++){
			myStringArray[i] = (String)myArray[i];
		}
		
		
		
		return myStringArray;
	}
	
	

// ------------------------------- CONEXION A INTERNET ----------------------------------------------
// --------------------------------------------------------------------------------------------------
    
    /**
     * Metodo publico que indica si en el dispositivo actual hay conexión a Internet
     *
     * @return  true => hay conexión a Internet
     *          false => no hay conexión a Internet
     */
    public static boolean isInternetConnectionAvailable(){
    	
        // Airplane mode returns false before the connectivity service is queried.
        if (MainActivity.isAirPlaneModeOn(MainActivity.AlarmActivity)) return false;

        // Obtenemos el gestor de conexiones del dispositivo
        ConnectivityManager conMgr = (ConnectivityManager) MainActivity.AlarmActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
       
        // Si no hay acceso a Internet o no hay conexión activa, indicamos que no hay conexión
        if (conMgr.getActiveNetworkInfo()==null || !conMgr.getActiveNetworkInfo().isAvailable() || !conMgr.getActiveNetworkInfo().isConnected())
            return false;

        // En otro caso, los datos son correctos, asi que devolvemos true
        return true;
    }
    
    
	public static String getStackTrace(final Throwable throwable) {
	     final StringWriter sw = new StringWriter();
	     // Autoflush on println makes sure the whole trace is in the writer before its buffer is
	     // read.
	     final PrintWriter pw = new PrintWriter(sw, true);
	     throwable.printStackTrace(pw);
	     return sw.getBuffer().toString();
	}
	
	
	// ------------------------------- DETECCION DE LA DENSIDAD DE PIXELES DE LA PANTALLA -----------------
    // --------------------------------------------------------------------------------------------------
    public final static int LDPI = 120;
    public final static int MDPI = 160;
    public final static int HDPI = 240;
    public final static int XHDPI= 320;
    
    public static int getScreenDensity() {
    	
    	// Only low, medium and high map to their own value. Any other density, including
    	// extra-high, falls back to MDPI, as does any exception while reading metrics. XHDPI is
    	// therefore never returned here.
    	int theScreenDensity = MDPI;
    	try {
	        DisplayMetrics metrics = new DisplayMetrics();
	        WindowManager wm = (WindowManager) MainActivity.AlarmActivity.getSystemService(Context.WINDOW_SERVICE);
	        wm.getDefaultDisplay().getMetrics(metrics);
	        switch(metrics.densityDpi){
	        case DisplayMetrics.DENSITY_HIGH:
	        	theScreenDensity = HDPI;
	        	break;
	        case DisplayMetrics.DENSITY_MEDIUM:
	        	theScreenDensity = MDPI;
	        	break;
	        case DisplayMetrics.DENSITY_LOW:
	        	theScreenDensity = LDPI;
	        	break;
	        default:
	        	theScreenDensity = MDPI;
	        	break;
	        }
    	} catch (Exception e){
    		
    	}
        
        return theScreenDensity;
    }
    
    public static int pixelToDip(int whichPixel){
    	int theScreenDensity = UtilFunctions.getScreenDensity();
    	
    	// The scale is density / 160. At HDPI that is 1.5, so 30 px gives 20 dp. The cast
    	// truncates: 25 px gives 16.67, which becomes 16.
    	return (int) (whichPixel / (theScreenDensity / (float) MDPI));
    }
    
    public static int dipToPixel(int whichDip){
    	int theScreenDensity = UtilFunctions.getScreenDensity();
    	
    	// At HDPI, 20 dp gives 30 px. Rounding is again by truncation, so converting there and
    	// back can lose a unit.
    	return (int) (whichDip * (theScreenDensity / (float) MDPI));
    }
	
	
}
