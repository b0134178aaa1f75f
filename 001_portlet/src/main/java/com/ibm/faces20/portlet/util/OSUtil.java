/*
 * Answers platform questions from system properties. os.name is lowercased once at class load and
 * searched for "win" or "mac", while java.vendor is read on each call and checked,
 * case-sensitively, for "Sun".
 */
package com.ibm.faces20.portlet.util;

public class OSUtil {
	
	private static String OperatingSystem = System.getProperty("os.name").toLowerCase();

	 public static boolean isWindows(){
		    
		 if(OperatingSystem.indexOf("win") >= 0){
			 return true;
		 }
		 return false;
	}
	
	public static boolean isMac(){
	    
		 if(OperatingSystem.indexOf("mac") >= 0){
			 return true;
		 }
		 return false;
	}

	public static boolean isOracleJava(){
	  
		String vendor = System.getProperty("java.vendor");
		if (vendor != null && vendor.contains("Sun")){
			return true;
		}
		return false;
  }

	
}
